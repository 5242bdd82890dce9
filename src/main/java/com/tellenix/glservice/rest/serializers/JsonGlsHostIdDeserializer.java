package com.tellenix.glservice.rest.serializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.tellenix.glservice.interfaces.persistence.GlsHostIdBuilderBean;
import com.tellenix.lm.binary.HostId;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads a host id written in the JSON form of a binary {@link HostId}. A property of type
 * {@code HostId} gets the binary host id; any other property (a stored
 * {@link com.tellenix.glservice.interfaces.persistence.GlsHostid}) gets one made by the
 * {@link GlsHostIdBuilderBean}. A Spring bean, so that the builder is set.
 */
public class JsonGlsHostIdDeserializer extends JsonDeserializer<Object> implements ContextualDeserializer {

    private GlsHostIdBuilderBean hostIdBuilder;

    private final boolean binary;

    public JsonGlsHostIdDeserializer() {
        this(null, false);
    }

    private JsonGlsHostIdDeserializer(GlsHostIdBuilderBean hostIdBuilder, boolean binary) {
        this.hostIdBuilder = hostIdBuilder;
        this.binary = binary;
    }

    @Autowired
    public void setHostIdBuilder(GlsHostIdBuilderBean hostIdBuilder) {
        this.hostIdBuilder = hostIdBuilder;
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        boolean binaryTarget = property != null && HostId.class.isAssignableFrom(property.getType().getRawClass());
        return new JsonGlsHostIdDeserializer(hostIdBuilder, binaryTarget);
    }

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        HostId hostId = ctxt.readValue(p, HostId.class);
        return binary ? hostId : hostIdBuilder.fromHostId(hostId);
    }
}
