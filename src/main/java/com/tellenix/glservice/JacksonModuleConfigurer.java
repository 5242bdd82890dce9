/*
 * Adjusts Jackson setup: maps abstract types on a resolver, configures an ObjectMapper, and looks
 * up a concrete class for a given class, returned as an Optional.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;

import java.util.Optional;

public interface JacksonModuleConfigurer {
    void registerAbstractTypes(SimpleAbstractTypeResolver resolver);
    void configureMapper(ObjectMapper objectMapper);
    Optional<Class<?>> findConcreteType(Class<?> cls);
}
