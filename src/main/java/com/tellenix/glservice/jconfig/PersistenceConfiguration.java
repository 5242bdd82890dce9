/*
 * Declares Jackson setup hooks: registering abstract-to-concrete type mappings, configuring an
 * ObjectMapper, and looking up an implementation class for a key type, a lookup that may return an
 * empty Optional.
 */
package com.tellenix.glservice.jconfig;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;

import java.util.Optional;

public interface PersistenceConfiguration {

    void registerAbstractTypeResolver(SimpleAbstractTypeResolver resolver);
    void configureObjectMapper(ObjectMapper mapper);
    Optional<Class<?>> resolveImplementation(Class<?> keyType);
}
