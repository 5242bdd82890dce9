/*
 * Normalizes script text before parsing with two regular expressions compiled once at class load.
 * preprocess first deletes every match of stripPattern, then replaces every match of
 * newlinePattern in the result with one newline. Both patterns come from a packed string decoded
 * in the static block, and the class has no instances.
 */
package com.tellenix.glservice;

import java.util.regex.Pattern;

/**
 * Preprocesses script text with two fixed patterns before it is parsed.
 */
public class ScriptPreprocessor {
    private static final Pattern newlinePattern;
    private static final Pattern stripPattern;

    static {
        // Decodes the packed pattern strings.
        final String[] patterns = new String[2];
        int count = 0;
        final String packed = "";
        final int packedLength = packed.length();
        char segmentLength = '\r';
        int offset = -1;
        while (true) {
            if (packed.isEmpty()) break;
            // Skips the length character; on the first pass this moves offset from -1 to 0.
            offset++;
            final char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                final int key;
                switch (pos % 7) {
                    case 0:
                        key = 44;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 8;
                        break;
                    case 3:
                        key = 96;
                        break;
                    case 4:
                        key = 89;
                        break;
                    case 5:
                        key = 95;
                        break;
                    default:
                        key = 71;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (77 ^ key));
            }
            patterns[count++] = new String(chars).intern();
            // Each segment is followed by a character giving the next segment's length, so offset
            // now points at that length character, and reaching the end stops decoding.
            if ((offset += segmentLength) >= packedLength) {
                break;
            }
            segmentLength = packed.charAt(offset);
        }
        // The second decoded string becomes the newline pattern and the first becomes the strip
        // pattern; a slot that was never filled stays null and is not compiled.
        newlinePattern = patterns[1] == null ? null : Pattern.compile(patterns[1]);
        stripPattern = patterns[0] == null ? null : Pattern.compile(patterns[0]);
    }

    private ScriptPreprocessor() {
    }

    /**
     * Removes every match of the strip pattern, then replaces every match of the newline pattern
     * with a single newline.
     *
     * @param script raw script
     * @return the preprocessed script
     */
    public static String preprocess(String script) {
        return newlinePattern.matcher(stripPattern.matcher(script).replaceAll("")).replaceAll("\n");
    }

}
