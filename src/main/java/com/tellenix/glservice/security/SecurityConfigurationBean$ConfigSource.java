/*
 * Registers the security configuration group with ConfigService: boolean, duration and string
 * items named from the static messages table. Validators are attached to one boolean item and to
 * the string item. The static strings field is set to null during class initialisation and can be
 * replaced through setStrings. addConfigItems and both validators read it through getStrings and
 * act on it only when it is non-null.
 */
package com.tellenix.glservice.security;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigGroup;
import com.tellenix.lm.bs.service.ConfigService.ConfigSource;

public class SecurityConfigurationBean$ConfigSource implements ConfigService.ConfigSource {

    private static String[] strings;

    private static final String[] messages;

    // Decodes the obfuscated key table, stored in two packed parts.
    static {
        String[] decoded = new String[8];
        int count = 0;
        // Runs once, when the class is initialised, so any later setStrings call replaces this
        // null.
        setStrings(null);
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u001f';
        int seed = 125;
        boolean secondPart = false;
        int pos = -1;
        if (packed.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 41;
                        break;
                    case 1:
                        key = 70;
                        break;
                    case 2:
                        key = 125;
                        break;
                    case 3:
                        key = 31;
                        break;
                    case 4:
                        key = 89;
                        break;
                    case 5:
                        key = 64;
                        break;
                    default:
                        key = 52;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // Once the first part is used up, the loop restarts on a second part with its own
            // chunk length and seed. Entries from both parts fill the same eight-slot array, and
            // the loop stops after the second part.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = '\u0012';
            pos = -1;
            seed = 100;
            secondPart = true;
        }
        messages = decoded;
    }

    public void addConfigItems() {
        String[] stored = getStrings();
        // Every item below is added to this one group, each registered under a single name from
        // the table.
        ConfigService.ConfigGroup g = ConfigService.addGroup(messages[3]);
        // This boolean item gets the enabled-user validator; changing it is checked against
        // SecurityConfigurationBean's published check.
        g.addBoolean(new String[]{messages[4]}).setValidator(new SecurityConfigurationBean$ConfigSource$1(this));
        g.addDuration(new String[]{messages[1]});
        g.addBoolean(new String[]{messages[7]});
        g.addBoolean(new String[]{messages[0]});
        // This string item gets the address-list validator.
        g.addString(new String[]{messages[2]}).setValidator(new SecurityConfigurationBean$ConfigSource$2(this));
        g.addBoolean(new String[]{messages[5]});
        g.addBoolean(new String[]{messages[6]});
        // The query filter's base path is set only when shared strings were provided before
        // registration.
        if (stored != null) {
            QueryParamFilter.setBasePath("");
        }
    }

    public static void setStrings(String[] strings) {
        SecurityConfigurationBean$ConfigSource.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }
}
