// A small stand-in for the platform's class: derives an event's id from its identifying fields.
package com.lanretro.lib.event;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public final class Normalizer {
    private Normalizer() { }

    /** Puts an event_id that is a name-based UUID of category_id, type_id, id and time. */
    public static void addEventId(Map<String, Object> event) {
        String key = event.get("category_id") + "|" + event.get("type_id") + "|" + event.get("id") + "|"
                + event.get("time");
        event.put("event_id", UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
