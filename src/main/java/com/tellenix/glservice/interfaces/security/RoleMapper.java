/*
 * Declares role handling for a server instance. It derives role names from granted authorities,
 * lists all roles, checks a role set against required user roles, and checks an instance's remote
 * address against a required access value.
 */
package com.tellenix.glservice.interfaces.security;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.UserRole;

import java.util.List;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

public interface RoleMapper {
    Set<String> resolveRoles(GlsServerInstance instance, String serverId, List<GrantedAuthority> authorities);
    Set<String> getAllRoles();
    Set<String> rolesWithSpecial(String serverId);
    GlsServerInstance resolveInstance(GlsServerInstance instance);
    boolean hasRequiredRole(Set<String> roles, UserRole[] requiredRoles);
    boolean checkRemoteAddress(GlsServerInstance instance, String requiredAccess);
}
