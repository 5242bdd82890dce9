package com.tellenix.glservice;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Serializes an overdraft count: the number, or "uncapped" for the count Long.MAX_VALUE that
 * marks an uncapped overdraft. Subclasses write their own word for Long.MAX_VALUE.
 */
public class OverdraftCountSerializer extends JsonSerializer<Long> {

    /** The word written for Long.MAX_VALUE. */
    private final String unbounded;

    public OverdraftCountSerializer() {
        this("uncapped");
    }

    protected OverdraftCountSerializer(String unbounded) {
        this.unbounded = unbounded;
    }

    @Override
    public void serialize(Long value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        if (value == Long.MAX_VALUE) {
            jgen.writeString(unbounded);
        } else {
            jgen.writeNumber(value);
        }
    }
}
