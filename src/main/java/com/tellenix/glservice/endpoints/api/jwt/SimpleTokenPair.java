/*
 * Immutable holder pairing a JWT string with its XSRF string; the constructor sets both once and
 * the getters return them unchanged, nulls included.
 */
package com.tellenix.glservice.endpoints.api.jwt;

/**
 * Simple container for the jwt and xsrf tokens.
 */
class SimpleTokenPair implements TokenPair {
    private final String jwtToken;
    private final String xsrfToken;

    @Override
    public String getJwtToken() {
        return jwtToken;
    }

    @Override
    public String getXsrfToken() {
        return xsrfToken;
    }

    public SimpleTokenPair(String jwtToken, String xsrfToken) {
        this.jwtToken = jwtToken;
        this.xsrfToken = xsrfToken;
    }
}
