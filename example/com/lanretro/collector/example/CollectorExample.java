/*
 * Runs two collectors in turn over the lines of the file named by the first argument, and prints
 * each message they put on a shared sink queue as indented JSON. In the first phase, a transform
 * collector reads the lines from a source queue and keeps only detection events. Its worker
 * forwards the shutdown message after the last line, and that message ends the first print loop.
 * In the second phase, a polling collector parses the same lines inside each poll. A latch lets
 * main wait for the first poll before shutting that collector down. The final print loop then
 * relies on the collector's shutdown putting the shutdown message on the sink after its events.
 */
package com.lanretro.collector.example;

import com.lanretro.collector.common.CollectorModule;
import com.lanretro.collector.common.PollingCollectorModule;
import com.lanretro.collector.common.Products;
import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Does the platform's part for two collectors on a file of JSON messages, one a line: a transform collector that
 * keeps detection events, and a polling collector that reads the file once a poll.
 */
public final class CollectorExample {
    public static void main(String[] args) throws Exception {
        // All lines are read up front and reused by both phases. With no argument, args[0] throws
        // ArrayIndexOutOfBoundsException.
        List<String> lines = Files.readAllLines(Path.of(args[0]));
        // With retain_original_data true, enriched events carry orig_data. The initial delay of
        // 100 milliseconds is what the polling collector waits before its first poll.
        Settings settings = new Settings(Map.of("name", "example", "app_uuid", "6F1E3C2A-5B7D-4E8F-9A0B-1C2D3E4F5A6B",
                "app_name", "collector-example", "product_uid", Products.UUID_SEP, "retain_original_data", true,
                "initial_delay_milliseconds", 100));
        BlockingQueue<Message> source = new LinkedBlockingQueue<>();
        BlockingQueue<Message> sink = new LinkedBlockingQueue<>();

        // The source and sink are adapted through method references, so the module blocks on take
        // and put.
        CollectorModule transform = new CollectorModule(settings, source::take, sink::put) {
            @Override
            protected Map<String, Object> translate(Map<String, Object> data) {
                // Returning null drops the line. The kept event is a fresh copy, separate from the
                // decoded map.
                return isDetectionEvent(data) ? new HashMap<>(data) : null;
            }
        };
        // init starts the worker thread. Lines queued after this point are still consumed in
        // order.
        transform.init();
        for (String line : lines)
            source.put(new SimpleMessage(line));
        // This must come after the last line. The worker passes it on to the sink, and without it
        // the next call would block forever.
        source.put(SimpleModule.SHUTDOWN_MESSAGE);
        printUntilShutdown(sink);
        // By now the worker has already stopped, so this mostly logs the module's counters.
        transform.shutdown();

        // Counted down at the end of a poll, so await returns once the first poll has put every
        // line.
        CountDownLatch polled = new CountDownLatch(1);
        // The product UUID is given as the first argument here, unlike the transform collector,
        // which reads product_uid from the settings.
        PollingCollectorModule polling = new PollingCollectorModule(Products.UUID_ATP, settings, sink::put) {
            @Override
            @SuppressWarnings("unchecked")
            protected void pollDataFeed(String context) throws InterruptedException {
                for (String line : lines) {
                    try {
                        Object data = Json.parse(line);
                        // JSON that is not an object, such as an array or a number, is skipped.
                        // Text that is not JSON at all throws an IOException, which is caught
                        // below. Each object is enriched with the line as its original data and
                        // the poll context as product data.
                        if (data instanceof Map)
                            enrichAndPut((Map<String, Object>) data, () -> line, Map.of("poll", context));
                    } catch (IOException e) {
                        // not a JSON object: not sent
                    }
                }
                // Later polls count down a latch that is already at zero, so they have no effect.
                polled.countDown();
            }
        };
        polling.init();
        polled.await();
        // The shutdown message that this is expected to send is what ends the loop on the next
        // line.
        polling.shutdown();
        printUntilShutdown(sink);
    }

    private static void printUntilShutdown(BlockingQueue<Message> sink) throws Exception {
        // The check compares identity with the shared shutdown message. A message whose data is
        // merely null does not end the loop.
        for (Message message = sink.take(); message != SimpleModule.SHUTDOWN_MESSAGE; message = sink.take())
            System.out.println(Json.format(message.decode()));
    }
}
