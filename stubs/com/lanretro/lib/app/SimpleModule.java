// A small stand-in for the platform's class: the base of modules, with their name, counters and shutdown message.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.stats.Counter;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleModule implements Module {
    private static final Logger logger = LoggerFactory.getLogger(SimpleModule.class);

    /** The one message that tells a module downstream that no more messages follow. */
    public static final Message SHUTDOWN_MESSAGE = new SimpleMessage(null);

    protected final String name;
    private final List<Counter> counters = new CopyOnWriteArrayList<>();

    protected SimpleModule(Settings settings) {
        this.name = settings.getString("name");
    }

    public static String appUuid(Settings settings) {
        return settings.getString("app_uuid");
    }

    public static String appName(Settings settings) {
        return settings.getString("app_name");
    }

    @Override
    public void init() throws Exception {
        logger.info("{} - init", this.name);
    }

    @Override
    public void shutdown() {
        for (Counter counter : this.counters)
            logger.info("{} - {}", this.name, counter);
    }

    protected <T> T ensure(T value) {
        return Objects.requireNonNull(value);
    }

    protected void add(Counter counter) {
        this.counters.add(counter);
    }

    /** Puts the shutdown message even when the caller's interrupt flag is set, and keeps that flag. */
    protected void sendShutdownMessage(Sink<Message> sink) {
        boolean interrupted = Thread.interrupted();
        try {
            while (true) {
                try {
                    sink.put(SHUTDOWN_MESSAGE);
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    /** The platform would end the program with a failure status; here the module is shut down on another thread. */
    protected void initiateAbnormalExit(String reason) {
        logger.error("{} - abnormal exit: {}", this.name, reason);
        new Thread(this::shutdown, this.name + "-abnormal-exit").start();
    }
}
