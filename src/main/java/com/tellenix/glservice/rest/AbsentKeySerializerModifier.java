package com.tellenix.glservice.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Leaves the entries of a map whose key is absent (null, a hidden name) out of the JSON written;
 * the other entries are written as the map's own serializer writes them.
 */
public class AbsentKeySerializerModifier extends BeanSerializerModifier {

    @Override
    public JsonSerializer<?> modifyMapSerializer(SerializationConfig config, MapType valueType,
            BeanDescription beanDesc, JsonSerializer<?> serializer) {
        return new AbsentKeyMapSerializer(serializer);
    }

    private static final class AbsentKeyMapSerializer extends JsonSerializer<Map<?, ?>> implements ContextualSerializer {

        private final JsonSerializer<Object> delegate;

        @SuppressWarnings("unchecked")
        AbsentKeyMapSerializer(JsonSerializer<?> delegate) {
            this.delegate = (JsonSerializer<Object>) delegate;
        }

        @Override
        public void serialize(Map<?, ?> value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            if (value.keySet().stream().anyMatch(Objects::isNull)) {
                Map<Object, Object> present = new LinkedHashMap<>(value);
                present.remove(null);
                value = present;
            }
            delegate.serialize(value, gen, provider);
        }

        @Override
        public boolean isEmpty(SerializerProvider provider, Map<?, ?> value) {
            return delegate.isEmpty(provider, value);
        }

        @Override
        public JsonSerializer<?> createContextual(SerializerProvider provider, BeanProperty property)
                throws JsonMappingException {
            return delegate instanceof ContextualSerializer
                    ? new AbsentKeyMapSerializer(((ContextualSerializer) delegate).createContextual(provider, property))
                    : this;
        }
    }
}
