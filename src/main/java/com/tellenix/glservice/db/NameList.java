package com.tellenix.glservice.db;

import java.util.Arrays;
import java.util.List;

/**
 * Keep a list of database names.
 */
public class NameList {

    private static final String[] names;

    static {
        // Names are stored encoded and decoded once when the class is loaded.
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int partLength = '\u0007';
        int key = 83;
        int index = -1;
        while (!encoded.isEmpty()) {
            index++;
            char[] chars = encoded.substring(index, index + partLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 63;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    case 4:
                        mask = 77;
                        break;
                    case 5:
                        mask = 102;
                        break;
                    default:
                        mask = 1;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            index += partLength;
            if (index < encodedLength) {
                partLength = encoded.charAt(index);
                continue;
            }
            break;
        }
        names = decoded;
    }
    
    /**
     * Get a list of database names.
     * @return a list of database names
     */
    public static List<String> getNames() {
        return Arrays.asList(names[1], names[0]);
    }
    
}
