// A small stand-in for the platform's interface: where a module takes what it consumes.
package com.lanretro.lib.queue;

public interface Source<T> {
    T take() throws InterruptedException;
}
