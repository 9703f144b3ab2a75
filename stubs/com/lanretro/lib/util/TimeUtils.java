// A small stand-in for the platform's class: decodes event times to epoch milliseconds.
package com.lanretro.lib.util;

import java.time.Instant;

public final class TimeUtils {
    private TimeUtils() { }

    /**
     * @return epoch milliseconds from a Number, from text of digits or from ISO-8601 text; 0 for null
     * @throws java.time.format.DateTimeParseException for any other text
     */
    public static long decodeTime(Object time) {
        if (time == null)
            return 0L;
        if (time instanceof Number)
            return ((Number) time).longValue();
        String text = time.toString().trim();
        return text.matches("\\d+") ? Long.parseLong(text) : Instant.parse(text).toEpochMilli();
    }
}
