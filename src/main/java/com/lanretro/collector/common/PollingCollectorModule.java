/*
 * Runs a polling collector. init schedules scheduledPoll on a single worker thread, and each run
 * calls the subclass's pollDataFeed. That method emits events through putEvent, enrichAndPut or
 * enrichWithOriginalDataAndPut, which send them to the sink and bump the "produced" counter. The
 * enrich methods delegate to a CollectorSettings built from the same settings and product UUID.
 * shutdown cancels the schedule created by init and waits for the worker to stop before sending
 * the shutdown message, so polled events come before that message.
 */
package com.lanretro.collector.common;

import com.lanretro.lib.app.Module;
import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.stats.IntegerCounter;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for modules concerned with polling data feed. To implement a polling collector, derive from this class, and
 * implement the {@link #pollDataFeed(String)} method.
 */
public abstract class PollingCollectorModule extends SimpleModule implements Module.Producer {
    private static final Logger logger = LoggerFactory.getLogger(PollingCollectorModule.class);

    private final Sink<Message> sink;
    private final Counter counter;
    protected final long initialDelayMilliseconds;
    protected final long idleIntervalMilliseconds;
    protected final long readIntervalMilliseconds;

    protected final int awaitTerminationTimeoutSeconds;

    /**
     * Volatile so that whichever thread calls shutdown sees the reference written by init; it
     * stays null if init never ran, which shutdown checks for.
     */
    private volatile ScheduledFuture<?> future;
    private final ScheduledExecutorService scheduler;

    protected final CollectorSettings collectorSettings;

    /**
     * Numbers each scheduled run so that log lines of one poll share a context such as "poll 3".
     */
    private final AtomicInteger pollNumber = new AtomicInteger();

    protected PollingCollectorModule(String productUUID, Settings settings, Sink<Message> sink) {
        super(settings);
        this.counter = new IntegerCounter("produced");
        this.sink = ensure(sink);

        FlexMap config = FlexMap.over(settings);
        // With the defaults, the first poll starts 1000 ms after init and later polls wait 60000
        // ms after the previous poll ends.
        this.initialDelayMilliseconds = config.getPositiveLong("initial_delay_milliseconds", 1000L);
        this.idleIntervalMilliseconds = config.getPositiveLong("idle_interval_milliseconds", 60000L);
        this.readIntervalMilliseconds = config.getPositiveLong("read_interval_milliseconds", 100L);
        this.awaitTerminationTimeoutSeconds = config.getInteger("termination_timeout_seconds", 10);

        // One thread, so polls never overlap and pollDataFeed needs no locking against itself.
        this.scheduler = Executors.newScheduledThreadPool(1, r -> new Thread(r, "scheduled-worker"));

        // A null UUID fails here, at construction, rather than later when an event is enriched.
        this.collectorSettings = new CollectorSettings(settings, Objects.requireNonNull(productUUID, "productUUID"));
    }

    @Override
    public void init() throws Exception {
        super.init();
        add(counter);

        if (logger.isInfoEnabled())
            logger.info("{} - init - starting poll data feed scheduler", name);

        // The delay runs from the end of one poll to the start of the next, so a 5 s poll with the
        // default interval gives starts about 65 s apart.
        this.future = this.scheduler.scheduleWithFixedDelay(this::scheduledPoll, initialDelayMilliseconds,
                idleIntervalMilliseconds, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        super.shutdown();

        if (future == null) {
            if (logger.isInfoEnabled())
                logger.info("{} - shutdown - unable to cancel schedule (future is null)", name);
        } else {
            if (logger.isInfoEnabled())
                logger.info("{} - shutdown - cancelling schedule", name);
            // Passing true interrupts a poll that is in progress, so a pollDataFeed blocked in
            // sink.put or sleeping gets InterruptedException.
            if (future.cancel(true)) {
                if (logger.isInfoEnabled())
                    logger.info("{} - shutdown - schedule cancelled", name);
            } else {
                logger.warn("{} - shutdown - failed to cancel schedule", name);
            }
        }

        if (logger.isInfoEnabled())
            logger.info("{} - shutdown - shutting down scheduler", name);
        scheduler.shutdown();
        boolean terminated = false;
        try {
            // Waits with no overall limit, warning after every awaitTerminationTimeoutSeconds
            // (default 10); an interrupt restores the flag and ends the wait, and the shutdown
            // message is still sent.
            while (!terminated) {
                terminated = scheduler.awaitTermination(awaitTerminationTimeoutSeconds, TimeUnit.SECONDS);
                if (!terminated) {
                    logger.warn("{} - scheduler has not yet terminated (after {} seconds; will await again)", name,
                            awaitTerminationTimeoutSeconds);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("{} - interrupted while waiting for scheduler to terminate", name);
        }

        // Sent last so that, once the worker has terminated, no polled event can reach the sink
        // after it.
        sendShutdownMessage(sink);

        if (logger.isInfoEnabled())
            logger.info("{} - shutdown complete", name);
    }

    private void put(Message message) throws InterruptedException {
        // The counter only grows after sink.put returns, so a put interrupted while blocking is
        // not counted.
        sink.put(message);
        this.counter.inc();
    }

    /**
     * @param event the event to put
     */
    protected final void putEvent(Map<String, Object> event) throws InterruptedException {
        // Sends the event unchanged, with no collector or product fields added.
        put(new SimpleMessage(event));
    }

    /**
     * @param originalDataSupplier supplies original data that will be added to the event (in the orig_data field), only if
     *                     it is configured to be retained.
     * @param product_data product specific data that will be added to the event
     */
    protected final void enrichAndPut(Map<String, Object> event, Supplier<Object> originalDataSupplier, Map<String, Object> product_data) throws InterruptedException {
        // The supplier is only called when retain_original_data is set, so costly original data is
        // never built otherwise.
        put(new SimpleMessage(collectorSettings.enrichEvent(event, originalDataSupplier, product_data)));
    }

    protected final void enrichWithOriginalDataAndPut(Map<String, Object> event, Object originalData) throws InterruptedException {
        put(new SimpleMessage(collectorSettings.enrichEventWithOriginalData(event, originalData)));
    }

    /**
     * Poll the external data feed, and emit any data obtained. Derived classes should implement this method. This method
     * is invoked according to the collector's scheduling settings.
     *
     * @param context a string that provides the context of this invocation
     */
    protected abstract void pollDataFeed(String context) throws InterruptedException;

    private void scheduledPoll() {
        // incrementAndGet starts at 1, so the first run is "poll 1".
        final String context = "poll " + pollNumber.incrementAndGet();
        if (logger.isDebugEnabled())
            logger.debug("{} started", context);
        try {
            pollDataFeed(context);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (logger.isInfoEnabled())
                logger.info("{} - interrupted", context, e);
        } catch (Throwable t) {
            // Every Throwable is caught because an exception escaping a fixed-delay task silently
            // stops all later runs; the finally requests the abnormal exit even if logging itself
            // throws.
            try {
                logger.warn("{} - unexpected problem", context, t);
            } finally {
                initiateAbnormalExit("unexpected problem: " + t.getMessage());
            }
        }
        if (logger.isDebugEnabled())
            logger.debug("{} ended", context);
    }
}
