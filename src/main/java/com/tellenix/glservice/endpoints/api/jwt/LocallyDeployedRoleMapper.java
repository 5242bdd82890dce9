/*
 * Turns a request's granted authorities and remote address into a set of role-name strings for a
 * GLS instance, and checks offered roles against required ones. resolveRoles starts from the
 * inherited buildRoles result and adds entries from roleNames, depending on whether the given
 * instance is locally deployed. When no instance is given, it instead checks the single instance
 * supplied by the injected CapaCaller. resolveInstance uses the same CapaCaller fallback for a
 * null instance.
 */
package com.tellenix.glservice.endpoints.api.jwt;

import com.tellenix.glservice.interfaces.configuration.CapaCaller;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.security.RoleMapper;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.security.SecurityHelper;
import com.tellenix.glservice.types.UserRole;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;

/**
 * Role mapper for locally deployed GLS instances.
 * Also see {@link WhitelistRoleMapper}.
 */
public class LocallyDeployedRoleMapper extends BaseRoleMapper implements RoleMapper {
    private static final FormatLogger logger = FormatLogger.getLogger(LocallyDeployedRoleMapper.class);

    /**
     * Role names that resolveRoles reads by index 0 to 2; the static block fills them once at
     * class load.
     */
    private static final String[] roleNames;

    static {
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\t';
        int position = -1;
        if (encoded.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 109;
                        break;
                    case 1:
                        key = 15;
                        break;
                    case 2:
                        key = 69;
                        break;
                    case 3:
                        key = 117;
                        break;
                    case 4:
                        key = 47;
                        break;
                    case 5:
                        key = 63;
                        break;
                    default:
                        key = 86;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (61 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                // each further segment is preceded by its length
                segmentLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        roleNames = decoded;
    }

    /**
     * Source of the single instance used whenever a caller passes no instance.
     */
    @Autowired
    private CapaCaller singleTenantInstance;

    /**
     * Maps the granted authorities to role names.
     * <p>
     * Without any authorities, a whitelisted remote address gets all roles.
     */
    @Override
    public Set<String> resolveRoles(GlsServerInstance instance, String remoteAddr, List<GrantedAuthority> roles) {
        // Read up front because the single-instance branch below depends on whether a user is
        // signed in.
        final String currentUser = SecurityHelper.getCurrentUser();

        // The whitelist is consulted only when no authorities were granted; the mapper's own
        // all-roles set is then returned as is, not a copy, and none of the steps below run.
        if (roles.isEmpty() && isIpWhitelisted(instance, configuration.getIpWhitelist(), remoteAddr)) {
            return getAllRoles();
        }

        // buildRoles builds a new set, so the additions below stay local to this call.
        Set<String> result = buildRoles(roles);
        boolean locallyDeployed = configuration.isLocallyDeployed(instance);
        if (locallyDeployed) {
            result.add(roleNames[2]);
        }

        // If this is a single-tenant instance the roleMapper will have instance null.
        if ((!locallyDeployed || currentUser == null) && instance == null) {
            // Example: if the configuration reports a null instance as not locally deployed,
            // locallyDeployed is false and this single instance is checked; if it is locally
            // deployed, roleNames[0] is added, and roleNames[1] follows below.
            GlsServerInstance singleInstance = singleTenantInstance.getSingleInstance();
            if (configuration.isLocallyDeployed(singleInstance)) {
                result.add(roleNames[0]);
            }
        }

        // The role roleNames[0] implies the role roleNames[1]
        if (result.contains(roleNames[0])) {
            result.add(roleNames[1]);
        }

        return result;
    }

    @Override
    public Set<String> rolesWithSpecial(String withSpecialRole) {
        return null;
    }

    @Override
    public boolean hasRequiredRole(Set<String> offeredRoles, UserRole[] roles) {
        // With no current user neither branch can match, so the method returns false whatever
        // roles are offered.
        String currentUser = SecurityHelper.getCurrentUser();

        for (UserRole requiredRole : roles) {
            for (String offeredRole : offeredRoles) {
                // A required ROLE_GLOBAL_ADMIN is met by an offered ROLE_PRODUCER or ROLE_ADMIN
                // rather than by itself; any other required role must match directly, and the
                // first match returns true.
                boolean fetchLicenses = UserRole.ROLE_GLOBAL_ADMIN.equals(requiredRole);
                if (currentUser != null) {
                    if (fetchLicenses) {
                        if(UserRole.ROLE_PRODUCER.matches(offeredRole) || UserRole.ROLE_ADMIN.matches(offeredRole)) {
                            return true;
                        }
                    } else if (requiredRole.matches(offeredRole)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public GlsServerInstance resolveInstance(GlsServerInstance instance) {
        // A non-null instance is returned unchanged.
        if (instance == null) {
            instance = singleTenantInstance.getSingleInstance();
        }
        return instance;
    }
}
