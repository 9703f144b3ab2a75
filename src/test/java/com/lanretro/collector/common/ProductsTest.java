/*
 * Tests the lookup of product names. Every listed UUID constant must map to a name, and no two of
 * them may share one. UUID_SICDM_ES and an unlisted UUID give null, and a null argument throws
 * NullPointerException.
 */
package com.lanretro.collector.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProductsTest {

    @Test
    void eachListedUuidHasItsOwnName() {
        List<String> listed = List.of(Products.UUID_ATP, Products.UUID_CLOUDSOC, Products.UUID_SCSP,
                Products.UUID_SDLP, Products.UUID_SCCS, Products.UUID_SEDRC, Products.UUID_SEP, Products.UUID_SICDM,
                Products.UUID_SEP_SBE, Products.UUID_SESC, Products.UUID_SMG, Products.UUID_SSA, Products.UUID_SSWG,
                Products.UUID_SWSS);
        Set<String> names = new HashSet<>();
        for (String uuid : listed) {
            String name = Products.productName(uuid);
            // The UUID is the failure message, so a missing name shows which constant lacks one.
            assertNotNull(name, uuid);
            names.add(name);
        }
        // A shared name would leave fewer entries in the set than in the list.
        assertEquals(listed.size(), names.size());
    }

    @Test
    void unnamedUnlistedAndNullUuids() {
        assertNull(Products.productName(Products.UUID_SICDM_ES));
        assertNull(Products.productName("00000000-0000-0000-0000-000000000000"));
        assertThrows(NullPointerException.class, () -> Products.productName(null));
    }
}
