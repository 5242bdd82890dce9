package com.tellenix.glservice.endpoints.api.jwt;

/**
 * A JWT token together with its XSRF token.
 */
public interface TokenPair {
    String getJwtToken();
    String getXsrfToken();
}
