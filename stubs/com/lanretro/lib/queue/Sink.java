// A small stand-in for the platform's interface: where a module puts what it produces.
package com.lanretro.lib.queue;

public interface Sink<T> {
    void put(T item) throws InterruptedException;
}
