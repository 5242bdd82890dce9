/*
 * Enabled-user check that reports an enabled user on every call.
 */
package com.tellenix.glservice.security;

public class AlwaysEnabledCheck implements EnabledUserCheck {

    @Override
    public boolean hasEnabledUser() {
        return true;
    }
}
