/*
 * Jackson hook that replaces the deserializer of every enum type with an EnumDeserializer built
 * from this modifier and the target JavaType.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;

class EnumDeserializerModifier extends BeanDeserializerModifier {
    @Override
    public JsonDeserializer<Enum> modifyEnumDeserializer(DeserializationConfig config, final JavaType type, BeanDescription beanDesc, final JsonDeserializer<?> deserializer) {
        // The default deserializer that Jackson passes in is neither used nor wrapped.
        return new EnumDeserializer(this, type);
    }
}
