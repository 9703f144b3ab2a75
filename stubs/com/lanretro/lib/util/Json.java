// A small stand-in for the platform's class: JSON text to values and back, through jackson.
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class Json {
    private static final ObjectMapper mapper = new ObjectMapper();

    private Json() { }

    /** @return the value as indented JSON */
    public static String format(Object value) {
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return a modifiable Map or List, or a plain value, parsed from JSON text */
    public static Object parse(String text) throws IOException {
        return mapper.readValue(text, Object.class);
    }
}
