package com.tellenix.glservice;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Serializes the used-count limit of a feature slice: the number, or "unlimited" for the limit
 * Long.MAX_VALUE that stands for no limit.
 */
public class UsedCountLimitSerializer extends JsonSerializer<Long> {

    /** The word written when the used count has no limit. */
    private static final String UNLIMITED = "unlimited";

    @Override
    public void serialize(Long value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        if (value == Long.MAX_VALUE) {
            jgen.writeString(UNLIMITED);
        } else {
            jgen.writeNumber(value);
        }
    }
}
