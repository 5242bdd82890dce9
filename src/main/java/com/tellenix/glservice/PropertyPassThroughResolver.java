/*
 * Treats every publisher as trusted, passing values, overrides and JVM system properties straight
 * through; the publisher is never inspected and may be null.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.Optional;

/**
 * Trusts every server instance: passes values and system properties through.
 */
class PropertyPassThroughResolver implements PropertyResolver {
    private PropertyPassThroughResolver() {
    }

    @Override
    public <T> Optional<T> valueIfTrusted(GlsServerInstance publisher, T _value) {
        return Optional.ofNullable(_value);
    }

    @Override
    public <T> Optional<T> overrideIfTrusted(GlsServerInstance publisher, T _overide, T _orNormalValue) {
        // The override wins even when null, giving an empty Optional rather than the normal value.
        return Optional.ofNullable(_overide);
    }

    @Override
    public Optional<String> systemPropertyIfTrusted(GlsServerInstance publisher, String propertyName) {
        // System.getProperty throws NullPointerException for a null name and
        // IllegalArgumentException for an empty one.
        return Optional.ofNullable(System.getProperty(propertyName));
    }

    @Override
    public Optional<String> systemPropertyOrDefaultIfTrusted(GlsServerInstance publisher, String propertyName, String elseValue) {
        String value = System.getProperty(propertyName);
        // A set property takes precedence; the fallback is used only when the property is unset,
        // and a null fallback gives empty.
        return value != null ? Optional.of(value) : Optional.ofNullable(elseValue);
    }

    @Override
    public boolean isTrustedPublisher(GlsServerInstance publisher) {
        return true;
    }

    PropertyPassThroughResolver(ConstructorAccessTagB tag) {
        this();
    }
}
