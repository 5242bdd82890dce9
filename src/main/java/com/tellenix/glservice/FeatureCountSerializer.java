package com.tellenix.glservice;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Serializes a feature count: the number, or "uncounted" for the count 0 that marks an
 * uncounted feature.
 */
public class FeatureCountSerializer extends JsonSerializer<Long> {

    /** The word written for an uncounted feature. */
    private static final String UNCOUNTED = "uncounted";

    @Override
    public void serialize(Long value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        if (value == 0L) {
            jgen.writeString(UNCOUNTED);
        } else {
            jgen.writeNumber(value);
        }
    }
}
