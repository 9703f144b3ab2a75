// A small stand-in for the platform's class: a message whose data is a Map, a List or JSON text.
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.util.Map;

public final class SimpleMessage implements Message {
    private final Object data;
    private final Map<String, Object> meta;

    public SimpleMessage(Object data) {
        this(data, null);
    }

    private SimpleMessage(Object data, Map<String, Object> meta) {
        this.data = data;
        this.meta = meta == null ? Map.of() : meta;
    }

    public static SimpleMessage message(Object data, Map<String, Object> meta) {
        return new SimpleMessage(data, meta);
    }

    /** JSON text is parsed; any other data is returned as it is. */
    @Override
    public Object decode() throws IOException {
        return this.data instanceof String ? Json.parse((String) this.data) : this.data;
    }

    @Override
    public Map<String, Object> metadata() {
        return this.meta;
    }

    @Override
    public String toString() {
        return "SimpleMessage[" + this.data + "]";
    }
}
