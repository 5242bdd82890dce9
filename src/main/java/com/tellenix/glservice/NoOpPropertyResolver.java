/*
 * Every method ignores the publisher, so a null publisher is accepted; the methods without a
 * fallback return empty, and those with one return the fallback wrapped.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.Optional;

/**
 * Trusts no server instance: ignores overrides and system properties.
 */
class NoOpPropertyResolver implements PropertyResolver {
    private NoOpPropertyResolver() {
    }

    @Override
    public <T> Optional<T> valueIfTrusted(GlsServerInstance publisher, T _value) {
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> overrideIfTrusted(GlsServerInstance publisher, T _override, T _orNormalValue) {
        // The override is discarded; a null normal value yields an empty Optional.
        return Optional.ofNullable(_orNormalValue);
    }

    @Override
    public boolean isTrustedPublisher(GlsServerInstance publisher) {
        return false;
    }

    @Override
    public Optional<String> systemPropertyIfTrusted(GlsServerInstance publisher, String propertyName) {
        return Optional.empty();
    }

    @Override
    public Optional<String> systemPropertyOrDefaultIfTrusted(GlsServerInstance publisher, String propertyName, String defaultValue) {
        // The system property is never read, so the default comes back even when the property is
        // set; a null default gives empty.
        return Optional.ofNullable(defaultValue);
    }

    /**
     * Delegates to the private constructor; the tag argument is never read.
     */
    NoOpPropertyResolver(ConstructorAccessTagB tag) {
        this();
    }
}
