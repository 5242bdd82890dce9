package com.tellenix.glservice;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Serializes an overdraft count: the number, or "uncapped" for the count Long.MAX_VALUE that
 * marks an uncapped overdraft.
 */
public class OverdraftCountSerializer extends JsonSerializer<Long> {

    /** The word written for an uncapped overdraft. */
    private static final String UNCAPPED = "uncapped";

    @Override
    public void serialize(Long value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        if (value == Long.MAX_VALUE) {
            jgen.writeString(UNCAPPED);
        } else {
            jgen.writeNumber(value);
        }
    }
}
