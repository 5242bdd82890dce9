/*
 * Sets up time-based one-time password checking from Spring environment properties, for the
 * authenticate method inherited from OtpAuthenticatorBase. The static block builds a table of
 * property names and a log message. After injection, init looks up those properties and, when the
 * enabling one is present, builds a six-digit SHA-512 TOTP whose secret is the Base64-decoded
 * value of another property. When that property is absent, totp stays null, so isEnabled reports
 * false and authenticate returns an empty role set for every token.
 */
package com.tellenix.glservice.endpoints.api.totp;

import com.bastiaanjansen.otp.HMACAlgorithm;
import com.bastiaanjansen.otp.TOTP;
import com.tellenix.glservice.interfaces.security.OtpLookup;
import com.tellenix.glservice.interfaces.security.RoleMapper;

import java.time.Duration;
import java.util.Base64;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class EnvironmentOtpMapper extends OtpAuthenticatorBase implements OtpLookup {

    /**
     * Name of the property whose value init decodes as the TOTP secret; it is filled from the
     * first entry of the decoded table.
     */
    private static final String secretProperty;
    private static final String keyIdProperty;

    @Autowired
    private Environment env;

    /**
     * Injected so that authenticate can return the full role set when a token verifies.
     */
    @Autowired
    protected void setRoleMapper(RoleMapper roleMapper) {
        this.roleMapper = roleMapper;
    }

    private static final String[] messages;

    // decodes the packed message table, stored in two parts with different keys
    static {
        // Five slots; the first packed text fills slots in order, and the second continues from
        // where the first stopped.
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u0012';
        int index = -1;
        int key = 6;
        boolean secondPart = false;
        // The decoding loop runs only when the packed text is non-empty. The first segment's
        // length comes from segmentLength; after it, each further segment is preceded by one
        // character that gives its length.
        if (packed.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + segmentLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 95;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 24;
                        break;
                    case 3:
                        mask = 43;
                        break;
                    case 4:
                        mask = 48;
                        break;
                    case 5:
                        mask = 80;
                        break;
                    default:
                        mask = 8;
                        break;
                }
                // Each character is XORed with the current key combined with a mask that repeats
                // every seven positions, so the result depends on the position within the segment.
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            // count is shared by both packed texts, so together they must yield at most five
            // segments, or the array index overflows.
            decoded[count++] = new String(chars).intern();
            if ((index += segmentLength) < packedLength) {
                segmentLength = packed.charAt(index);
                continue;
            }
            // Once the second text is used up the table is complete. Otherwise the loop switches
            // to the second text, which has its own first length and key.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u0017';
            index = -1;
            key = 43;
            secondPart = true;
        }
        messages = decoded;
        secretProperty = messages[0];
        keyIdProperty = messages[2];
    }

    @PostConstruct
    protected void init() {
        // The TOTP is built only when this property exists; otherwise totp stays null and
        // authentication stays disabled.
        if (env.containsProperty(messages[1])) {
            String keyId = env.getProperty(secretProperty);
            // Step period in seconds, which defaults to 10 when the property is not set.
            int interval = env.getProperty(messages[3], Integer.class, 10);
            // The secret is held as Base64 text, and the decoded bytes become the HMAC key.
            final byte[] buf = Base64.getDecoder().decode(keyId);
            this.totp = new TOTP.Builder(buf)
                    .withPasswordLength(6)
                    .withAlgorithm(HMACAlgorithm.SHA512)
                    .withPeriod(Duration.ofSeconds(interval))
                    .build();
            logger.debug(messages[4]);
        }

    }

}
