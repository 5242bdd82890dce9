/*
 * Registers one configuration group of five items with ConfigService and keeps a static integer
 * state that other classes can read through getInitState. The static initializer sets the state to
 * zero and fills the string table that supplies the group and item names, so the names are in
 * place before addConfigItems can run. Within this class the state changes only in the static
 * initializer and in addConfigItems, which depends on computeOffset and on whether
 * QueryParamFilter has a base path.
 */
package com.tellenix.glservice.cors;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigGroup;
import com.tellenix.lm.bs.service.ConfigService.ConfigSource;

public class CorsConfigurationPropertiesSource$ConfigSource implements ConfigService.ConfigSource {
    /**
     * Zero after class initialization; computeOffset reads it and getInitState exposes it.
     */
    private static int initState;
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        // Six slots, matching the highest index (5) that addConfigItems reads.
        String[] decoded = new String[6];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0013';
        setInitState(0);
        int pos = -1;
        if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); strings = decoded; } else
        outer:
        while (true) {
            int key = 59;
            pos++;
            // Takes the next chunk, whose length is given by chunkLength; the first length is the
            // starting value set above.
            String chunk = encoded.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 105;
                            break;
                        case 1:
                            mask = 6;
                            break;
                        case 2:
                            mask = 54;
                            break;
                        case 3:
                            mask = 70;
                            break;
                        case 4:
                            mask = 42;
                            break;
                        case 5:
                            mask = 10;
                            break;
                        default:
                            mask = 47;
                            break;
                    }
                    // Each character is XORed with key ^ mask, where mask cycles through seven
                    // values by position j % 7 and key changes from 59 to 7 after the first pass.
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[count++] = value;
                        // The character right after a chunk gives the length of the next chunk;
                        // decoding stops once pos passes the end of the encoded text.
                        if ((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\u0014';
                        pos = -1;
                        break;
                }
                key = 7;
                pos++;
                chunk = encoded.substring(pos, pos + chunkLength);
                mode = 0;
            }
        }
    }

    public void addConfigItems() {
        String[] strings = CorsConfigurationPropertiesSource$ConfigSource.strings;
        // The group name is strings[3], and items are added in a fixed order: three strings, then
        // a boolean, then an integer.
        ConfigService.ConfigGroup group = ConfigService.addGroup(strings[3]);
        // Read before the items are added: 4 when the state is zero, otherwise 0.
        int offset = computeOffset();
        group.addString(new String[] { strings[4] });
        group.addString(new String[] { strings[5] });
        group.addString(new String[] { strings[0] });
        group.addBoolean(new String[] { strings[1] });
        group.addInteger(new String[] { strings[2] });
        int state = offset;
        // Example: state 0 gives offset 4, and with no base path the state becomes 5. A later call
        // then gets offset 0 and sets the state to 1.
        if (QueryParamFilter.getBasePath() == null) {
            state++;
            setInitState(state);
        }
    }

    public static void setInitState(int paramInt) {
        initState = paramInt;
    }

    public static int getInitState() {
        return initState;
    }

    /**
     * Maps a state of zero to 4 and any non-zero state to 0.
     */
    public static int computeOffset() {
        return (getInitState() == 0) ? 4 : 0;
    }
}
