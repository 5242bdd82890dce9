package com.tellenix.glservice.interfaces.configuration;

/**
 * Marks the configuration properties of one area of the service (e.g. CORS).
 * Its only subtype, cors.CorsConfigurationProperties, and the callers use no members.
 */
public interface ConfigurationProperties {
}
