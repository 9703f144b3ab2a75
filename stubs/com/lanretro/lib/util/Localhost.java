// A small stand-in for the platform's class: this machine's address and host name, read once.
package com.lanretro.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Localhost {
    public static final String address;
    public static final String hostname;

    static {
        InetAddress host;
        try {
            host = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            host = InetAddress.getLoopbackAddress();
        }
        address = host.getHostAddress();
        hostname = host.getHostName();
    }

    private Localhost() { }
}
