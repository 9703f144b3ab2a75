// A small stand-in for the platform's class: a named, thread-safe counter.
package com.lanretro.lib.stats;

import java.util.concurrent.atomic.AtomicInteger;

public final class IntegerCounter implements Counter {
    private final String name;
    private final AtomicInteger value = new AtomicInteger();

    public IntegerCounter(String name) {
        this.name = name;
    }

    @Override
    public void inc() {
        this.value.incrementAndGet();
    }

    @Override
    public String toString() {
        return this.name + "=" + this.value.get();
    }
}
