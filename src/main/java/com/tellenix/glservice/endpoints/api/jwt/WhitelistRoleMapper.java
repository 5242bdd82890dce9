package com.tellenix.glservice.endpoints.api.jwt;

import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.security.RoleMapper;
import com.tellenix.glservice.security.SecurityHelper;
import com.tellenix.glservice.types.UserRole;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;

/**
 * Role mapper that grants roles to remote addresses on a configured whitelist.
 * Also see {@link LocallyDeployedRoleMapper}.
 */
public class WhitelistRoleMapper extends BaseRoleMapper implements RoleMapper {
    private static final String[] roleNames;

    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u000e';
        int position = -1;
        if (encoded.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 108;
                        break;
                    case 1:
                        key = 107;
                        break;
                    case 2:
                        key = 80;
                        break;
                    case 3:
                        key = 126;
                        break;
                    case 4:
                        key = 6;
                        break;
                    case 5:
                        key = 104;
                        break;
                    default:
                        key = 82;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (63 ^ key));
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

    @Autowired
    private ServerConfiguration whitelistSourceConfiguration;

    /**
     * Maps the granted authorities to role names.
     * <p>
     * A whitelisted remote address gets all roles plus a special one.
     */
    @Override
    public Set<String> resolveRoles(GlsServerInstance instance, String remoteAddr, List<GrantedAuthority> roles) {
        Set<String> result;

        if (isIpWhitelisted(instance, whitelistSourceConfiguration.getIpWhitelist(), remoteAddr)) {
            result = rolesWithSpecial(roleNames[0]);
        } else {
            result = buildRoles(roles);

            if (configuration.isLocallyDeployed(instance)) {
                result.add(roleNames[1]);
            }
        }

        return result;
    }

    @Override
    public GlsServerInstance resolveInstance(GlsServerInstance instance) {
        return null;
    }

    @Override
    public boolean hasRequiredRole(Set<String> offeredRoles, UserRole[] roles) {
        String currentUser = SecurityHelper.getCurrentUser();

        for (UserRole requiredRole : roles) {
            for (String offeredRole : offeredRoles) {
                boolean fetchLicenses = UserRole.ROLE_GLOBAL_ADMIN.equals(requiredRole);
                if (currentUser != null) {
                    if (fetchLicenses) {
                        if(UserRole.ROLE_OPERATOR.matches(offeredRole)) {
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
}
