package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.PermissionRule;

import java.util.List;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

/**
 * Interface of authority resolver bean.
 *
 */
public interface AuthorityResolver {

    /** Return the roles for a principal. */
    Set<String> resolveRoles(GlsServerInstance gls, String name, List<GrantedAuthority> featureAuthorities);

    /** Return all role names. */
    Set<String> getAllRoles();

    /** Return roles by name. */
    Set<String> getRolesByName(String name);

    /** Refresh the instance record. */
    GlsServerInstance refreshInstance(GlsServerInstance gls);

    /** Return true if authorities satisfy the rules. */
    boolean hasAllPermissions(Set<String> authorities, PermissionRule[] rules);

    /** Return true if access is granted for the name. */
    boolean hasAccess(GlsServerInstance instance, String featureName);
}
