// A small stand-in for the platform's interface: a module the platform starts and stops.
package com.lanretro.lib.app;

public interface Module {
    void init() throws Exception;

    void shutdown();

    /** Marks a module that produces messages of its own. */
    interface Producer { }
}
