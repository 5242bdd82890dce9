package com.tellenix.glservice.interfaces.outgoing;

/**
 * The HTTP proxy the service configuration hands to outgoing requests
 * ({@code getProxyDetails()}). Its members are those of {@link ProxyConfig},
 * which is the same contract under its earlier name.
 */
public interface ProxyDetails extends ProxyConfig {
}
