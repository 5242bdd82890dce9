/*
 * Validates the string item given this validator in addConfigItems. The first submitted value is
 * split into entries, and each entry inspected must be an IP address literal according to Guava's
 * InetAddresses.isInetAddress. Otherwise ApiException is thrown with the offending entry as its
 * message argument. An empty value list, or a null or empty first value, is accepted without any
 * checks.
 */
package com.tellenix.glservice.security;

import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigItem;
import com.tellenix.lm.bs.service.ConfigService.Validator;
import com.google.common.net.InetAddresses;

import java.util.List;

class SecurityConfigurationBean$ConfigSource$2 extends ConfigService.Validator<GlsProvider> {

    final SecurityConfigurationBean$ConfigSource source;

    private static final String invalidAddressMessage;

    // Decodes the obfuscated message.
    static {
        char[] chars = ""
                .toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int key;
            switch (k % 7) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 103;
                    break;
                case 4:
                    key = 73;
                    break;
                case 5:
                    key = 78;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[k] = (char) (chars[k] ^ (127 ^ key));
        }
        invalidAddressMessage = new String(chars).intern();
    }

    SecurityConfigurationBean$ConfigSource$2(SecurityConfigurationBean$ConfigSource source) {
        this.source = source;
    }

    @Override
    public void validate(GlsProvider glsProvider, ConfigSet cs, ConfigService.ConfigItem ci,
            List<Object> ipStrings) throws FlxException {
        String[] stored = SecurityConfigurationBean$ConfigSource.getStrings();
        if (!ipStrings.isEmpty()) {
            // The cast expects the first value to be a String; any other type raises
            // ClassCastException, not ApiException.
            String list = (String) ipStrings.get(0);
            if (list == null || list.isEmpty()) {
                return;
            }

            String[] ips = list.split("");
            int index = 0;
            do {
                // Running past the last entry accepts the whole list.
                if (index >= ips.length) {
                    return;
                }

                String ip = ips[index];
                // isInetAddress accepts only numeric IPv4 or IPv6 literals and does no name
                // lookup, so a host name fails here.
                if (!InetAddresses.isInetAddress(ip)) {
                    throw new ApiException(
                            invalidAddressMessage
                        ,  new Object[]{ip});
                }

                ++index;
            } while (stored == null);
        }
    }
}
