/*
 * Holds the verification logic shared by the one-time password mappers. Subclasses set totp and
 * roleMapper during startup. authenticate then checks a token against totp and returns either
 * every role from the mapper or an empty set. isEnabled reports whether a TOTP was built. The
 * static block prepares the prefix for the verification error log, along with the shared logger.
 */
package com.tellenix.glservice.endpoints.api.totp;

import com.bastiaanjansen.otp.TOTP;
import com.tellenix.glservice.BulkheadManager;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.security.RoleMapper;
import com.tellenix.glservice.logging.FormatLogger;

import java.util.HashSet;
import java.util.Set;

public class OtpAuthenticatorBase {

    protected static final FormatLogger logger;

    protected RoleMapper roleMapper;
    /**
     * Null until a subclass builds it; while it is null, authenticate accepts no token.
     */
    protected TOTP totp;

    private static final String errorPrefix;

    // decodes the packed error prefix
    static {
        char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 55;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 127;
                    break;
                case 4:
                    mask = 36;
                    break;
                case 5:
                    mask = 100;
                    break;
                default:
                    mask = 122;
                    break;
            }
            // Uses the same position-cycled XOR as the subclasses, but with a single fixed key and
            // no length-prefixed segments.
            chars[pos] = (char) (chars[pos] ^ (45 ^ mask));
        }
        errorPrefix = new String(chars).intern();
        logger = FormatLogger.getLogger(OtpAuthenticatorBase.class);
    }

    /**
     * The result starts as an empty set and is replaced by the mapper's full role set only when
     * verify returns true. A missing TOTP or a failed check leaves the set empty.
     */
    public Set<String> authenticate(String token) {
        Set<String> ret = new HashSet<String>();
        QueryParamFilter[] m = (BulkheadManager.getGuards());
        if (totp != null) {
            try {
                if(totp.verify(token)) {
                    ret = roleMapper.getAllRoles();
                }
            } catch (IllegalStateException ex) {
                logger.error(errorPrefix + ex.getLocalizedMessage());
            }
        }
        {
            if (m == null) {
                QueryParamFilter.setBasePath("");
            }
        }
        return ret;
    }

    public boolean isEnabled() {
        boolean ret = false;
        ret = totp != null;
        return ret;
    }

}
