// A small stand-in for the platform's class: a module whose worker consumes a source and puts on a sink.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransformerModule<I, O> extends SimpleModule {
    private static final Logger logger = LoggerFactory.getLogger(TransformerModule.class);

    private final Source<I> source;
    private final Sink<O> sink;
    private volatile Thread worker;

    protected TransformerModule(Settings settings, Source<I> source, Sink<O> sink) {
        super(settings);
        this.source = ensure(source);
        this.sink = ensure(sink);
    }

    protected abstract void consume(I item) throws InterruptedException;

    protected void put(O item) throws InterruptedException {
        this.sink.put(item);
    }

    @Override
    public void init() throws Exception {
        super.init();
        this.worker = new Thread(this::work, this.name + "-worker");
        this.worker.start();
    }

    /** Consumes until the shutdown message, then passes it on so the modules downstream wind down in order. */
    @SuppressWarnings("unchecked")
    private void work() {
        try {
            for (I item = this.source.take(); item != SHUTDOWN_MESSAGE; item = this.source.take())
                consume(item);
            put((O) SHUTDOWN_MESSAGE);
        } catch (InterruptedException e) {
            logger.info("{} - worker interrupted", this.name);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        Thread running = this.worker;
        if (running != null)
            running.interrupt();
    }
}
