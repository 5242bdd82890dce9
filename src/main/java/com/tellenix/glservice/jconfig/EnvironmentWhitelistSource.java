/*
 * Supplies the sync user name from a Spring Environment property when one is set and otherwise
 * falls back to SyncConfig. The property names and the trace format come from the keys array,
 * which is built once in the static block. getName reads keys[1] for the value. When that value is
 * present, it logs keys[2] as a format, with the property named by keys[0] as its argument.
 */
package com.tellenix.glservice.jconfig;

import com.tellenix.glservice.interfaces.configuration.NameProvider;
import com.tellenix.glservice.interfaces.configuration.SyncConfig;
import com.tellenix.glservice.logging.FormatLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class EnvironmentWhitelistSource implements NameProvider {

    @Autowired
    private Environment env;

    @Autowired
    private SyncConfig configuration;

    private static final FormatLogger logger = FormatLogger.getLogger(EnvironmentWhitelistSource.class);

    private static final String[] keys;

    // Decodes the packed, length-prefixed string constants.
    static {
        // Room for at most three entries; a fourth chunk would throw
        // ArrayIndexOutOfBoundsException during class initialization.
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk's length is fixed here; the length of each later chunk is read from the
        // single character just before it.
        int chunkLength = 13;
        int index = -1;
        while (packedLength > 0) {
            // index starts at -1 and moves forward by one at the top of each pass. The first chunk
            // therefore spans positions 0 to 12, and index becomes 13, where charAt gives the next
            // length L. The next pass moves index to 14 and takes positions 14 to 13+L.
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 121;
                        break;
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 12;
                        break;
                    case 3:
                        key = 89;
                        break;
                    case 4:
                        key = 124;
                        break;
                    case 5:
                        key = 24;
                        break;
                    default:
                        key = 98;
                        break;
                }
                // The same period-seven XOR scheme as the other sources, here mixed with 24, so
                // the transform is its own inverse.
                chars[i] = (char) (chars[i] ^ (24 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(index);
        }
        keys = decoded;
    }

    @Override
    public String getName() {
        // Only keys[1] decides the result: an unset property (null) falls back to SyncConfig,
        // while an empty string is returned as is.
        String value = env.getProperty(keys[1]);
        if (value == null) {
            return configuration.getSyncUserName();
        }
        // The logged argument is a separate lookup of keys[0], not the value being returned.
        logger.fmtTrace(keys[2], env.getProperty(keys[0]));
        return value;
    }
}
