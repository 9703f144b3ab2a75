/*
 * Tests how CollectorSettings enriches an event map. Some fields are only filled in when missing,
 * while collector fields and version are always set. time and end_time are derived from the device
 * times, and orig_data and product_data depend on the retain setting. Each test builds settings
 * with a fixed app UUID and name, and with the retain flag given as text.
 */
package com.lanretro.collector.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.Settings;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CollectorSettingsTest {

    private static CollectorSettings settings(boolean retain) {
        // The flag is passed as the text true or false, so these tests also exercise reading a
        // boolean setting from text.
        return new CollectorSettings(new Settings(Map.of("app_uuid", "app-1", "app_name", "collector",
                "retain_original_data", String.valueOf(retain))), Products.UUID_SEP);
    }

    /**
     * Takes alternating keys and values, so an odd count throws ArrayIndexOutOfBoundsException. A
     * mutable HashMap lets the enrichment add fields in place.
     */
    private static Map<String, Object> event(Object... pairs) {
        Map<String, Object> event = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            event.put((String) pairs[i], pairs[i + 1]);
        return event;
    }

    @Test
    void productFieldsAndIdsAreDefaultsWhileCollectorFieldsAreAlwaysSet() {
        // An empty event gets the product named in the constructor, a category_id of 0, the
        // collector fields from the settings, and an event_id.
        Map<String, Object> plain = settings(false).enrichEvent(event());
        assertEquals(Products.UUID_SEP, plain.get("product_uid"));
        assertEquals(Products.productName(Products.UUID_SEP), plain.get("product_name"));
        assertEquals(0, plain.get("category_id"));
        assertEquals("app-1", plain.get("collector_uid"));
        assertEquals("collector", plain.get("collector_name"));
        assertNotNull(plain.get("collector_device_ip"));
        assertNotNull(plain.get("event_id"));

        // Product, category, type and id values that are already present are kept. collector_name
        // and version are overwritten, so 0.1 becomes 1.0.
        Map<String, Object> own = settings(false).enrichEvent(event("product_uid", "p", "product_name", "n",
                "category_id", 4, "type_id", 8025, "id", 7, "collector_name", "other", "version", "0.1"));
        assertEquals("p", own.get("product_uid"));
        assertEquals("n", own.get("product_name"));
        assertEquals(4, own.get("category_id"));
        assertEquals(8025, own.get("type_id"));
        assertEquals(7, own.get("id"));
        assertEquals("collector", own.get("collector_name"));
        assertEquals("1.0", own.get("version"));
    }

    @Test
    void timeComesFromDeviceTimeAndEndTimeOnlyForAggregates() {
        CollectorSettings settings = settings(false);
        // Without a count, device_end_time is ignored and no end_time is set.
        Map<String, Object> single = settings.enrichEvent(event("device_time", 1000L, "device_end_time", 5000L));
        assertEquals(1000L, single.get("time"));
        assertFalse(single.containsKey("end_time"));

        // ISO text is converted to epoch milliseconds. A count marks the event as an aggregate, so
        // its end time, 2000 ms after time, is kept as end_time.
        Map<String, Object> iso = settings.enrichEvent(event("device_time", "2026-01-01T00:00:00Z", "count", 3,
                "device_end_time", "2026-01-01T00:00:02Z"));
        assertEquals(1767225600000L, iso.get("time"));
        assertEquals(1767225602000L, iso.get("end_time"));

        // An aggregate without device_end_time gets an end_time equal to its time, 1000.
        assertEquals(1000L, settings.enrichEvent(event("device_time", 1000L, "count", 2)).get("end_time"));

        long before = System.currentTimeMillis();
        // Text that is neither digits nor ISO falls back to the current clock, which is checked
        // against readings taken before and after.
        long time = (Long) settings.enrichEvent(event("device_time", "yesterday")).get("time");
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    void originalDataOnlyWhenRetainedAndProductDataReplaced() {
        Map<String, Object> productData = Map.of("k", "v");
        // When retained, the supplier's result becomes orig_data, and the given map replaces the
        // old product_data.
        Map<String, Object> kept = settings(true).enrichEvent(event("product_data", "old"), () -> "raw", productData);
        assertEquals("raw", kept.get("orig_data"));
        assertEquals(productData, kept.get("product_data"));
        assertEquals("raw", settings(true).enrichEventWithOriginalData(event(), "raw").get("orig_data"));

        // The throwing supplier proves that it is never called when original data is not retained.
        Map<String, Object> dropped = settings(false).enrichEvent(event(), () -> {
            throw new AssertionError("supplier called");
        }, productData);
        assertFalse(dropped.containsKey("orig_data"));
        assertFalse(settings(false).enrichEventWithOriginalData(event(), "raw").containsKey("orig_data"));
        // A null product data argument still replaces the old value.
        assertNull(settings(false).enrichEvent(event("product_data", "old"), null).get("product_data"));
    }
}
