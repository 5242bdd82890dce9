/*
 * Lets Jackson get the handlers named in annotations from a Spring context, so they can receive
 * injected dependencies. Each method asks the context for a bean of the requested class. On any
 * failure it returns null, and Jackson then creates the handler itself. RestObjectMapperFactory
 * installs this only when it is given a context.
 */
package com.tellenix.glservice.rest;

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

/** Handler instantiator that uses Spring application's context to configure handlers. */
class SpringBeanHandlerInstantiator extends HandlerInstantiator {

    /**
     * Every lookup goes through this context, which is set once in the constructor.
     */
    private ApplicationContext context;

    public SpringBeanHandlerInstantiator(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public JsonDeserializer<?> deserializerInstance(DeserializationConfig config,
            Annotated annotated, Class<?> deserClass) {
        try {
            // getBean by type throws when the context has no bean of that class or more than one;
            // the catch turns either case into null rather than an error.
            return (JsonDeserializer<?>) this.context.getBean(deserClass);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public KeyDeserializer keyDeserializerInstance(DeserializationConfig config,
            Annotated annotated, Class<?> keyDeserClass) {
        try {
            // Same lookup for key deserializers named in annotations on map keys.
            return (KeyDeserializer) this.context.getBean(keyDeserClass);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JsonSerializer<?> serializerInstance(SerializationConfig config, Annotated annotated,
            Class<?> serClass) {
        try {
            // Serializers are looked up the same way; a missing bean again leaves creation to
            // Jackson.
            return (JsonSerializer<?>) this.context.getBean(serClass);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public TypeResolverBuilder<?> typeResolverBuilderInstance(MapperConfig<?> config,
            Annotated annotated, Class<?> builderClass) {
        try {
            // Type resolver builders named in annotations follow the same bean-or-null rule.
            return (TypeResolverBuilder<?>) this.context.getBean(builderClass);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public TypeIdResolver typeIdResolverInstance(MapperConfig<?> config, Annotated annotated,
            Class<?> resolverClass) {
        try {
            // Type id resolvers are fetched the same way, with any lookup failure turned into
            // null.
            return (TypeIdResolver) this.context.getBean(resolverClass);
        } catch (Exception e) {
            return null;
        }
    }
}
