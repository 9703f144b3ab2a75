// A small stand-in for the platform's interface: a statistic a module counts.
package com.lanretro.lib.stats;

public interface Counter {
    void inc();
}
