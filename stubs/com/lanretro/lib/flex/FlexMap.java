// A small stand-in for the platform's class: typed reads of settings given as values or as text.
package com.lanretro.lib.flex;

import com.lanretro.lib.msg.Settings;

public final class FlexMap {
    private final Settings settings;

    private FlexMap(Settings settings) {
        this.settings = settings;
    }

    public static FlexMap over(Settings settings) {
        return new FlexMap(settings);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        Object value = this.settings.get(name);
        if (value == null)
            return defaultValue;
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString().trim());
    }

    public long getPositiveLong(String name, long defaultValue) {
        long value = getLong(name, defaultValue);
        if (value <= 0L)
            throw new IllegalArgumentException(name + " must be positive, not " + value);
        return value;
    }

    public int getInteger(String name, int defaultValue) {
        return Math.toIntExact(getLong(name, defaultValue));
    }

    private long getLong(String name, long defaultValue) {
        Object value = this.settings.get(name);
        if (value == null)
            return defaultValue;
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }
}
