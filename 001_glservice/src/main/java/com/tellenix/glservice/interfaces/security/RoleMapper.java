package com.tellenix.glservice.interfaces.security;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.RoleEntitlement;

import java.util.List;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

public interface RoleMapper {
    Set<String> resolveRoles(GlsServerInstance instance, String serverId, List<GrantedAuthority> authorities);
    Set<String> getAllRoles();
    Set<String> getRolesFor(String serverId);
    GlsServerInstance refreshInstance(GlsServerInstance instance);
    boolean hasRoles(Set<String> roles, RoleEntitlement[] requiredRoles);
    boolean checkAccess(GlsServerInstance instance, String requiredAccess);
}
