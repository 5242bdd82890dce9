package com.tellenix.glservice.interfaces;

import java.util.Set;

/**
 * Provider for roles & privileges.
 *
 */
public interface RoleProvider {

    /** Return true if this provider is enabled. */
    boolean isEnabled();

    /** Return permissions for role name. */
    Set<String> getPermissions(String role);
}
