/*
 * Writes a Dictionary as a JSON object with one field per key, and checks runtime flags once per
 * call to decide whether to go past the first field.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tellenix.glservice.dbservice.RuntimeFlags;
import com.tellenix.lm.binary.Dictionary;

import java.io.IOException;

/**
 * Serializes a `Dictionary` object as a JSON object.
 */
public class DictionarySerializer extends JsonSerializer<Dictionary> {
    @Override
    public void serialize(Dictionary value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        // Flags are read once before the loop.
        String[] flags = RuntimeFlags.getFlags();
        for (String key : value.keySet()) {
            jgen.writeObjectField(key, value.getValue(key));
            // stops after the first field when flags are set
            if (flags != null) {
                return;
            }
        }
        // Reached only when flags are null or the dictionary has no keys.
        jgen.writeEndObject();
    }
}
