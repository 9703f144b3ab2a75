/*
 * Tests a collector module that runs between two queues: messages go onto the source, and the
 * results are read from the sink with a five-second limit. start builds a subclass whose translate
 * keeps field n as id, and whose product UUID override is given per test. After each test the
 * module is shut down. The tests check enrichment and metadata, the splitting of JSON arrays into
 * events, dropped events and messages that fail to decode, how the shutdown message is passed on,
 * whether the override or the setting wins, and which type_id values count as detection events.
 */
package com.lanretro.collector.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CollectorModuleTest {
    private final BlockingQueue<Message> source = new LinkedBlockingQueue<>();
    private final BlockingQueue<Message> sink = new LinkedBlockingQueue<>();
    /**
     * Holds the current test's module so that the after-each step can shut it down. It is null
     * when a test has already done that itself.
     */
    private CollectorModule module;

    /** Starts a collector that keeps field "n" as "id" and drops events that have a "drop" field. */
    private void start(String productUid, String override) throws Exception {
        // A HashMap is used because Map.of rejects null values, and one test passes a null
        // product_uid.
        Map<String, Object> values = new HashMap<>(Map.of("name", "test", "app_uuid", "app-1", "app_name", "tests"));
        values.put("product_uid", productUid);
        this.module = new CollectorModule(new Settings(values), this.source::take, this.sink::put) {
            @Override
            protected String ProductUUID() {
                // The tests expect a null override to leave the product_uid setting in force, and
                // a non-null override to win over it.
                return override;
            }

            @Override
            protected Map<String, Object> translate(Map<String, Object> data) {
                // An input with a drop key gives null, so no event is sent for it.
                return data.containsKey("drop") ? null : new HashMap<>(Map.of("id", data.get("n")));
            }
        };
        this.module.init();
    }

    @AfterEach
    void shutdown() {
        // Skipped when the test cleared the field or when start failed before assigning it.
        if (this.module != null)
            this.module.shutdown();
    }

    private Message nextMessage() throws Exception {
        // A timed poll rather than take, so that a missing message fails the test instead of
        // hanging it.
        Message message = this.sink.poll(5, TimeUnit.SECONDS);
        assertNotNull(message, "no message within 5 seconds");
        return message;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> event(Message message) throws Exception {
        return (Map<String, Object>) message.decode();
    }

    private Map<String, Object> nextEvent() throws Exception {
        return event(nextMessage());
    }

    @Test
    void mapMessageComesOutTranslatedAndEnrichedWithItsMetadata() throws Exception {
        start(Products.UUID_SEP, null);
        Map<String, Object> meta = Map.of("origin", "test");
        this.source.put(SimpleMessage.message(Map.of("n", 1), meta));

        Message message = nextMessage();
        // assertSame: the very metadata object attached at the source must come out on the sink,
        // not a copy of it.
        assertSame(meta, message.metadata());
        Map<String, Object> event = event(message);
        assertEquals(1, event.get("id"));
        assertEquals(Products.UUID_SEP, event.get("product_uid"));
        assertEquals(Products.productName(Products.UUID_SEP), event.get("product_name"));
        assertEquals("app-1", event.get("collector_uid"));
        // The input has no device_time, so time is expected to fall back to the current clock.
        assertTrue(event.get("time") instanceof Long);
        assertNotNull(event.get("event_id"));
    }

    @Test
    void listsAreSplitDroppedAndUndecodableMessagesSkippedAndShutdownEndsTheWorker() throws Exception {
        start(Products.UUID_SEP, null);
        // Each array element is translated on its own. The middle element gives null and is
        // dropped, so only ids 1 and 2 follow.
        this.source.put(new SimpleMessage("[{\"n\": 1}, {\"drop\": true}, {\"n\": 2}]"));
        // A message that fails to decode is skipped without stopping the worker, since id 3 still
        // arrives after it.
        this.source.put(new SimpleMessage("not json"));
        this.source.put(new SimpleMessage("{\"n\": 3}"));
        this.source.put(SimpleModule.SHUTDOWN_MESSAGE);
        // Queued after the shutdown message, so it is never consumed. The last assertion checks
        // that nothing follows within 200 ms.
        this.source.put(new SimpleMessage("{\"n\": 4}"));

        assertEquals(1, nextEvent().get("id"));
        assertEquals(2, nextEvent().get("id"));
        assertEquals(3, nextEvent().get("id"));
        // The worker forwards the shutdown message itself to the sink.
        assertSame(SimpleModule.SHUTDOWN_MESSAGE, this.sink.poll(5, TimeUnit.SECONDS));
        assertNull(this.sink.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void overriddenProductUuidWinsOverTheSettingAndOneIsRequired() throws Exception {
        start(Products.UUID_SEP, Products.UUID_ATP);
        this.source.put(new SimpleMessage(Map.of("n", 1)));
        assertEquals(Products.UUID_ATP, nextEvent().get("product_uid"));

        this.module.shutdown();
        // Cleared first, so the after-each step does not shut down again a module that is already
        // stopped if the next start fails.
        this.module = null;
        // Neither a product_uid setting nor an override is given, and building or starting the
        // module must then throw.
        assertThrows(NullPointerException.class, () -> start(null, null));
    }

    @Test
    void detectionEventsAreKnownByTypeIdAsTextOrNumber() {
        // type_id 8025 counts whether it is text or a number. A missing type_id or another number
        // does not.
        assertTrue(CollectorModule.isDetectionEvent(Map.of("type_id", "8025")));
        assertTrue(CollectorModule.isDetectionEvent(Map.of("type_id", 8025)));
        assertFalse(CollectorModule.isDetectionEvent(Map.of()));
        assertFalse(CollectorModule.isDetectionEvent(Map.of("type_id", 8039)));
    }
}
