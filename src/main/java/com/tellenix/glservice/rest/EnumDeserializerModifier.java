/*
 * Makes Jackson use EnumDeserializer for every enum type it builds a deserializer for. All enum
 * values then share the same case-insensitive matching and error messages.
 */
package com.tellenix.glservice.rest;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;

/**
 * BeanDeserializerModifier that will replace standard deserializer for enumeration by customized
 * class {@link EnumDeserializer}.
 */
class EnumDeserializerModifier extends BeanDeserializerModifier {

    @Override
    public JsonDeserializer<Enum> modifyEnumDeserializer(DeserializationConfig config,
            final JavaType type, BeanDescription beanDesc,
            final JsonDeserializer<?> deserializer) {
        // The default deserializer that Jackson passes in is dropped; the new instance keeps only
        // the type.
        return new EnumDeserializer(this, type);
    }
}
