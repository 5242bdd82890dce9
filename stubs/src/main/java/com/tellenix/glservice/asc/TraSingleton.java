/*
 * STAND-IN. The publisher's protection library, whose one instance is the credential vault, can't
 * be had here. This stand-in refuses every credential request (see com.tellenix.CredentialVault).
 */
package com.tellenix.glservice.asc;

import com.tellenix.CredentialVault;

public final class TraSingleton implements CredentialVault {

    private static final TraSingleton INSTANCE = new TraSingleton();

    private TraSingleton() {
    }

    public static TraSingleton getInstance() {
        return INSTANCE;
    }

    @Override
    public String getCredential(int id) {
        throw new SecurityException("no credential vault");
    }

    @Override
    public String getValue(int id) {
        throw new SecurityException("no credential vault");
    }
}
