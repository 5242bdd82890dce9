package com.tellenix.glservice.interfaces.configuration;

/**
 * Marks the security configuration bean, which publishes the enabled-user check
 * to the security validators. Its callers and its implementation use no members.
 */
public interface SecurityConfiguration {
}
