/*
 * Declares a lookup of role names by server id, with a flag saying whether the lookup is enabled.
 */
package com.tellenix.glservice.interfaces.security;

import java.util.Set;

public interface RoleLookup {
    boolean isEnabled();
    Set<String> getRolesFor(String serverId);
}
