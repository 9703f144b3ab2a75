/*
 * Holds the product UUID constants and maps each to a display name for the product_name field that
 * CollectorSettings adds to events. productName throws on null and returns null for any UUID
 * without a case.
 */
package com.lanretro.collector.common;

import java.util.Objects;

/***
 * Some common names for supported Symantec products.
 */
public final class Products {
    /**
     * Each constant doubles as a case label in productName, so changing one changes which input
     * matches.
     */
    public static final String UUID_ATP = "A50EE697-3B5A-474A-9F93-1E2D1AFF2AB2";
    public static final String UUID_CLOUDSOC = "4B5D1235-7937-41EC-B537-592EE04A8655";
    public static final String UUID_SCSP = "1F4A6425-878A-482C-9F4D-F6BC49DED2CA";
    public static final String UUID_SDLP = "1DA4BD65-065F-443E-95E2-758B2A159A60";
    public static final String UUID_SCCS = "E470B8AF-1D61-47BE-8C54-75FE0645A082";
    public static final String UUID_SEDRC = "3BEE21E0-AC77-4A93-8A6E-0C5A051EA5D4";
    public static final String UUID_SEP = "C384F963-DD83-48B4-BB71-A1EB51F7950F";
    public static final String UUID_SICDM = "31B0C880-0229-49E8-94C5-48D56B1BD7B9";
    public static final String UUID_SEP_SBE = "E0CD35AC-7326-4139-98F4-98CC77B9D442";
    public static final String UUID_SESC = "E0CD35AC-7326-4139-98F4-98CC77B9D444";
    public static final String UUID_SICDM_ES = "6EFCE3E4-0A2F-4111-A566-EC8E37747165";
    public static final String UUID_SMG = "31EF30C2-E3F4-4233-8BE0-9FBBD91DB867";
    public static final String UUID_SSA = "43A34941-E941-4EDE-88DE-3C32957BCF39";
    public static final String UUID_SSWG = "2E9B1A7D-4AB9-410B-B386-43AC845072EE";
    public static final String UUID_SWSS = "8C4B000F-8BF6-4CC8-8A14-C70FCAE0A519";

    private Products() { }

    /**
     * Determines the product name from its UUID. Some UUID don't have a product name associated with them.
     * @param uuid the UUID of a supported product
     * @return the product name, or null.
     */
    public static String productName(String uuid) {
        Objects.requireNonNull(uuid, "uuid");
        // A String switch compares with equals, so matching is case-sensitive: a lower-case form
        // of a constant gets no name.
        switch (uuid) {
            case UUID_ATP: return "Symantec Endpoint Detection and Response";
            case UUID_CLOUDSOC: return "Symantec CloudSOC";
            case UUID_SCSP: return "Symantec Data Center Security";
            case UUID_SCCS: return "Symantec Control Compliance Suite";
            case UUID_SDLP: return "Symantec Data Loss Prevention";
            case UUID_SEP: return "Symantec Endpoint Protection";
            case UUID_SICDM: return "Symantec Integrated Cyber Defense Manager";
            case UUID_SESC: return "Symantec Email Security.cloud";
            case UUID_SSA: return "Symantec Security Analytics";
            case UUID_SSWG: return "Symantec Secure Web Gateway: ProxySG";
            case UUID_SWSS: return "Symantec Web Security Service";
            case UUID_SMG: return "Symantec Messaging Gateway";
            case UUID_SEP_SBE: return "Symantec Endpoint Protection SBE";
            case UUID_SEDRC: return "Symantec EDR Cloud";
        }
        // Reached for unknown UUIDs and for UUID_SICDM_ES, which has no case above;
        // CollectorSettings then stores a null product name.
        return null;
    }
}
