package com.tellenix.glservice.rest.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;

import java.io.IOException;

/**
 * Writes a stored host id in the JSON form of its binary {@link com.tellenix.lm.binary.HostId},
 * the form in which the REST API reads host ids back.
 */
public class JsonGlsHostIdSerializer extends JsonSerializer<GlsHostid> {

    @Override
    public void serialize(GlsHostid hostId, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        serializerProvider.defaultSerializeValue(hostId.toHostId(), jsonGenerator);
    }
}
