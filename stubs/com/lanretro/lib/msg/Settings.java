// A small stand-in for the platform's class: a module's settings, names to values.
package com.lanretro.lib.msg;

import java.util.HashMap;
import java.util.Map;

public final class Settings {
    private final Map<String, Object> values;

    public Settings(Map<String, ?> values) {
        this.values = new HashMap<>(values);
    }

    /** @return the value as it was given, or null when absent */
    public Object get(String name) {
        return this.values.get(name);
    }

    /** @return the value as text, or null when absent */
    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
}
