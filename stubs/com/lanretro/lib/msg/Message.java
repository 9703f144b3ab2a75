// A small stand-in for the platform's interface: a message with its data and metadata.
package com.lanretro.lib.msg;

import java.io.IOException;
import java.util.Map;

public interface Message {
    Object decode() throws IOException;

    Map<String, Object> metadata();
}
