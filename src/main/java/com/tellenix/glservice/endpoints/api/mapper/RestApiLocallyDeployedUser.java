/*
 * Answers the effective role for REST API calls while the lls profile is active, as the primary
 * RestApiUser bean named localuser. It forwards to the inherited resolveRole with the local-server
 * flag true, so an edit request with security enabled gets the page chosen by SecurityHelper and
 * every other request gets this class's fixed unsecured role.
 */
package com.tellenix.glservice.endpoints.api.mapper;

import com.tellenix.glservice.interfaces.api.RestApiUser;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("lls")
@Primary
@Component("localuser")
public class RestApiLocallyDeployedUser extends BaseRoleResolver implements RestApiUser {

    /** Role returned when no security check applies. */
    private static final String unsecuredRole;
    static {
        char[] chars = "".toCharArray();
        for (int k = 0; k < chars.length; k++) {
            // Each character is XORed with 51 and one of seven constants chosen by its index
            // modulo 7.
            chars[k] = (char) (chars[k] ^ (51 ^ (k % 7 == 0 ? 71 :
                                                 k % 7 == 1 ? 73 :
                                                 k % 7 == 2 ? 31 :
                                                 k % 7 == 3 ? 63 :
                                                 k % 7 == 4 ? 125 :
                                                 k % 7 == 5 ? 127 : 63)));
        }
        unsecuredRole = new String(chars).intern();
    }

    @Override
    public String getEffectiveRole(final HttpServletRequest request, final String scope, boolean isEdit) {
        return resolveRole(true, scope, unsecuredRole, isEdit);
    }
}
