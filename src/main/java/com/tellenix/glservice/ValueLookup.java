package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.Optional;

/**
 * An interface for looking up properties and other values for a server instance.
 */
public interface ValueLookup {

    Optional<String> findProperty(GlsServerInstance origin, String name);

    Optional<String> findPropertyOrDefault(GlsServerInstance origin, String name, String defaultValue);

    boolean isEnabled(GlsServerInstance origin);

    <T> Optional<T> findValue(GlsServerInstance origin, T value);

    <T> Optional<T> findValueOrDefault(GlsServerInstance origin, T value, T defaultValue);
}
