/*
 * Validates the boolean item that is given this validator in addConfigItems. It reads the first
 * submitted value, either a String parsed with Boolean.valueOf or a Boolean, and treats an empty
 * list or any other type as false. When SecurityConfigurationBean has not published an
 * enabled-user check, any value is accepted silently. Otherwise false only logs a warning, and
 * true throws ApiException unless the check reports an enabled user; if it does, an info line is
 * logged.
 */
package com.tellenix.glservice.security;

import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigItem;
import com.tellenix.lm.bs.service.ConfigService.Validator;

import java.util.List;

class SecurityConfigurationBean$ConfigSource$1 extends ConfigService.Validator<GlsProvider> {

    final SecurityConfigurationBean$ConfigSource source;

    private static final String[] messages;

    // Decodes the obfuscated message table.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0019';
        int pos = -1;
        if (packed.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 121;
                        break;
                    case 1:
                        key = 126;
                        break;
                    case 2:
                        key = 119;
                        break;
                    case 3:
                        key = 40;
                        break;
                    case 4:
                        key = 35;
                        break;
                    case 5:
                        key = 22;
                        break;
                    default:
                        key = 19;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (8 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            break;
        }
        messages = decoded;
    }

    SecurityConfigurationBean$ConfigSource$1(SecurityConfigurationBean$ConfigSource source) {
        this.source = source;
    }

    @Override
    public void validate(GlsProvider glsProvider, ConfigSet cs, ConfigService.ConfigItem ci,
            List<Object> values) throws FlxException {
        // Snapshot of the shared strings; it only decides whether the extra warning at the end is
        // logged.
        String[] stored = SecurityConfigurationBean$ConfigSource.getStrings();
        boolean isEnabled = false;
        if (!values.isEmpty()) {
            Object v = values.get(0);
            if (v instanceof String) {
                // Boolean.valueOf ignores case and yields false for null or any other text, e.g.
                // "TRUE" gives true and "yes" gives false.
                isEnabled = Boolean.valueOf((String) v).booleanValue();
            } else if (v instanceof Boolean) {
                isEnabled = ((Boolean) v).booleanValue();
            }
        }

        // The check stays null until SecurityConfigurationBean's init has run, so values validated
        // before then pass unchecked.
        if (SecurityConfigurationBean.getSecurityChecks() == null) {
            return;
        }

        if (!isEnabled) {
            SecurityConfigurationBean.getLogger().warn(messages[0]);
            return;
        }

        // Example: with AlwaysEnabledCheck injected, enabling passes and logs; with a check
        // returning false, the change is rejected and nothing is logged.
        if (!SecurityConfigurationBean.getSecurityChecks().hasEnabledUser()) {
            throw new ApiException(messages[2]);
        }

        SecurityConfigurationBean.getLogger().info(messages[1]);
        // A second warning follows only when shared strings have been set through setStrings.
        if (stored != null) {
            SecurityConfigurationBean.getLogger().warn(messages[0]);
        }
    }
}
