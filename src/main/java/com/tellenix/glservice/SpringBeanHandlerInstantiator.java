/*
 * Resolves the handler classes that Jackson is asked to instantiate (deserializers, key
 * deserializers, serializers, type resolver builders and type id resolvers) by looking up a Spring
 * bean of exactly that class in the given context. Each method follows the same pattern: fetch by
 * type, cast, and return null on any exception so Jackson falls back to creating the handler
 * itself.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.cfg.HandlerInstantiator;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;

import org.springframework.context.ApplicationContext;

/**
 * Given class instance of some jackson entity (serializer, deserializer etc) tries to get spring bean
 * of that class; returns null if none can be obtained
 */
public class SpringBeanHandlerInstantiator extends HandlerInstantiator {

    /**
     * Shared by all five lookups; a null context makes every getBean call throw a
     * NullPointerException, which is caught, so every method then returns null.
     */
    private ApplicationContext applicationContext;

    /**
     * create new instance of handler instantiator
     * 
     * @param applicationContext context to be used for bean lookup
     */
    public SpringBeanHandlerInstantiator(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public JsonDeserializer<?> deserializerInstance(DeserializationConfig config,
            Annotated annotated, Class<?> deserClass) {
        try {
            // Lookup by type throws when the context has no bean of this class or more than one;
            // both cases land in the catch below.
            Object deser = applicationContext.getBean(deserClass);
            // A bean that is not a JsonDeserializer raises ClassCastException here, which the same
            // catch absorbs.
            return (JsonDeserializer<?>) deser;
        } catch (Exception e) {
        }
        // Null tells Jackson no bean was found, so it instantiates the class on its own.
        return null;
    }

    @Override
    public KeyDeserializer keyDeserializerInstance(DeserializationConfig config,
            Annotated annotated, Class<?> keyDeserClass) {
        try {
            Object deser = applicationContext.getBean(keyDeserClass);
            // Same lookup-then-cast as deserializerInstance, applied to key deserializers.
            return (KeyDeserializer) deser;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public JsonSerializer<?> serializerInstance(SerializationConfig config, Annotated annotated,
            Class<?> serClass) {
        try {
            Object deser = applicationContext.getBean(serClass);
            // Same pattern for serializers.
            return (JsonSerializer<?>) deser;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public TypeResolverBuilder<?> typeResolverBuilderInstance(MapperConfig<?> config,
            Annotated annotated, Class<?> builderClass) {
        try {
            Object deser = applicationContext.getBean(builderClass);
            return (TypeResolverBuilder<?>) deser;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public TypeIdResolver typeIdResolverInstance(MapperConfig<?> config, Annotated annotated,
            Class<?> resolverClass) {
        try {
            Object deser = applicationContext.getBean(resolverClass);
            // Same pattern for type id resolvers.
            return (TypeIdResolver) deser;
        } catch (Exception e) {
        }
        return null;
    }
}
