package com.tellenix.glservice.interfaces.security;

import java.util.Set;

/**
 * Authenticates requests by a one-time passcode and gives the roles it grants.
 */
public interface OtpLookup {

    /**
     * @return true if one-time passcodes are accepted
     */
    boolean isEnabled();

    /**
     * Check a one-time passcode.
     *
     * @param token the passcode
     * @return the roles it grants; empty if it is not valid
     */
    Set<String> authenticate(String token);
}
