/*
 * Tests the timing and shutdown of a polling collector through a subclass that records when each
 * poll starts and the context it was given. Collector sends an enriched event on the first poll
 * and a plain event on every poll, or throws a given exception on each poll instead. The first
 * test waits for two polls, then checks the delays, the context names, the enrichment and the
 * order of what reached the sink. The second test checks that an exception thrown from a poll ends
 * with the shutdown message on the sink.
 */
package com.lanretro.collector.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PollingCollectorModuleTest {
    private final BlockingQueue<Message> sink = new LinkedBlockingQueue<>();

    /** Puts an event on every poll, and an enriched one on the first; or fails with the given problem. */
    private final class Collector extends PollingCollectorModule {
        /**
         * Copy-on-write lists, because the polls write on the module's thread while the test
         * thread reads.
         */
        final List<String> contexts = new CopyOnWriteArrayList<>();
        final List<Long> starts = new CopyOnWriteArrayList<>();
        final CountDownLatch twoPolls = new CountDownLatch(2);
        private final RuntimeException problem;

        Collector(long initialDelay, RuntimeException problem) {
            // The idle interval is given as text and the initial delay as a number, so both
            // setting forms are read.
            super(Products.UUID_SEP, new Settings(Map.of("name", "poller", "app_uuid", "app-1",
                    "initial_delay_milliseconds", initialDelay, "idle_interval_milliseconds", "50",
                    "retain_original_data", true)), PollingCollectorModuleTest.this.sink::put);
            this.problem = problem;
        }

        @Override
        protected void pollDataFeed(String context) throws InterruptedException {
            this.starts.add(System.nanoTime());
            this.contexts.add(context);
            // Thrown before any event is put, so a failing collector sends nothing but the
            // shutdown message.
            if (this.problem != null)
                throw this.problem;
            // A size of 1 means this is the first poll, since its context was just added.
            if (this.contexts.size() == 1)
                enrichAndPut(new HashMap<>(Map.of("id", 1)), () -> "raw", Map.of("k", "v"));
            // putEvent sends the map without enrichment. The sink later decodes it to exactly this
            // map, with no collector fields.
            putEvent(Map.of("poll", context));
            this.twoPolls.countDown();
        }
    }

    @Test
    void pollsOnScheduleAndShutdownSendsTheShutdownMessageLast() throws Exception {
        Collector collector = new Collector(200, null);
        // Taken just before init, so the gap to the first poll start covers the whole initial
        // delay.
        long init = System.nanoTime();
        collector.init();
        assertTrue(collector.twoPolls.await(5, TimeUnit.SECONDS));
        collector.shutdown();

        assertTrue(collector.starts.get(0) - init >= TimeUnit.MILLISECONDS.toNanos(200));
        // Only a lower bound: the gap between the first two poll starts must be at least the 50 ms
        // idle interval.
        assertTrue(collector.starts.get(1) - collector.starts.get(0) >= TimeUnit.MILLISECONDS.toNanos(50));
        // Contexts are numbered from 1.
        assertEquals("poll 1", collector.contexts.get(0));
        assertEquals("poll 2", collector.contexts.get(1));

        List<Message> sent = new ArrayList<>();
        // Drained after shutdown, so the list ends with the shutdown message.
        this.sink.drainTo(sent);
        // The first poll puts the enriched event before its plain one, so these are the first two
        // messages.
        Map<?, ?> enriched = (Map<?, ?>) sent.get(0).decode();
        assertEquals(Map.of("k", "v"), enriched.get("product_data"));
        assertEquals("raw", enriched.get("orig_data"));
        assertEquals("app-1", enriched.get("collector_uid"));
        assertEquals(Map.of("poll", "poll 1"), sent.get(1).decode());
        assertSame(SimpleModule.SHUTDOWN_MESSAGE, sent.get(sent.size() - 1));
        // The shutdown message must appear once, and only at the end.
        assertFalse(sent.subList(0, sent.size() - 1).contains(SimpleModule.SHUTDOWN_MESSAGE));
    }

    @Test
    void unexpectedProblemInAPollShutsTheModuleDown() throws Exception {
        // The test never calls shutdown: the failing poll alone must lead to the shutdown message.
        // The 10 ms delay keeps the test short.
        new Collector(10, new IllegalStateException("feed down")).init();
        assertSame(SimpleModule.SHUTDOWN_MESSAGE, this.sink.poll(5, TimeUnit.SECONDS));
    }
}
