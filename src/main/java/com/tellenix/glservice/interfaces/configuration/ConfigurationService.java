package com.tellenix.glservice.interfaces.configuration;

/**
 * The configuration service the old-style license request processing holds a
 * reference to. Its caller uses no members.
 */
public interface ConfigurationService {
}
