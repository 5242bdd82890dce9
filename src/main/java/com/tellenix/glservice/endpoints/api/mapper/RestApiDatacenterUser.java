/*
 * Answers the effective role for REST API calls while the datacenter profile is active, as the
 * primary RestApiUser bean named duser. It forwards to the inherited resolveRole with the
 * local-server flag false, so an edit request with security enabled gets the page chosen by
 * SecurityHelper and every other request gets this class's fixed unsecured role.
 */
package com.tellenix.glservice.endpoints.api.mapper;

import com.tellenix.glservice.interfaces.api.RestApiUser;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("datacenter")
@Primary
@Component("duser")
public class RestApiDatacenterUser extends BaseRoleResolver implements RestApiUser {

    /** Role returned when no security check applies. */
    private static final String unsecuredRole;
    static {
        char[] chars = "".toCharArray();
        for (int k = 0; k < chars.length; k++) {
            // Each character is XORed with 61 and one of seven constants chosen by its index
            // modulo 7.
            chars[k] = (char) (chars[k] ^ (61 ^ (k % 7 == 0 ? 53 :
                                                 k % 7 == 1 ? 66 :
                                                 k % 7 == 2 ? 5 :
                                                 k % 7 == 3 ? 5 :
                                                 k % 7 == 4 ? 65 :
                                                 k % 7 == 5 ? 46 : 4)));
        }
        unsecuredRole = new String(chars).intern();
    }

    @Override
    public String getEffectiveRole(final HttpServletRequest request, final String scope, boolean isEdit) {
        return resolveRole(false, scope, unsecuredRole, isEdit);
    }
}
