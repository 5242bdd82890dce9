package com.tellenix.glservice.types;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and validates size-strings: a number, optionally followed by a unit that
 * scales it by a power of 1024.
 */
public class SizeParser {
    private static final String[] strings;
    private static final Pattern SIZE_PATTERN;

    static {
        String[] decoded = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int segmentLength = '\u001d';
        int pos = -1;
        int key = 22;
        boolean lastPart = false;
        // each segment is prefixed by the length of the next one; a second packed string follows the first
        while (packedLength > 0) {
            pos++;
            decoded[count++] = decode(packed.substring(pos, pos + segmentLength), key);
            if ((pos += segmentLength) < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            segmentLength = '\u0002';
            pos = -1;
            key = 75;
            lastPart = true;
        }
        strings = decoded;
        SIZE_PATTERN = strings[8] == null ? null : Pattern.compile(strings[8]);
    }

    public static boolean isValid(String s) {
        try {
            parseSize(s);
            return true;
        }
        catch (IllegalArgumentException ignored) {}
        return false;
    }
    public static long parseSize(String s) {
        Matcher matcher = SIZE_PATTERN == null ? null : SIZE_PATTERN.matcher(s);
        if (matcher != null && matcher.matches()) {
            long sizeNum;
            try {
                sizeNum = Long.parseLong(matcher.group(1));
            }
            catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(MessageFormat.format(strings[0], s));
            }
            String units = matcher.group(2);
            if (units == null) {
                units = strings[4];
            }
            long mult;
            if (units.equals(strings[6])) {
                mult = 1024;
            } else if (units.equals(strings[7])) {
                mult = 1048576;
            } else if (units.equals(strings[5])) {
                mult = 1048576 * 1024;
            } else {
                throw new IllegalArgumentException(MessageFormat.format(strings[3], s));
            }
            try {
                return Math.multiplyExact(sizeNum, mult);
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException(MessageFormat.format(strings[2], s));
            }
        } else {
            throw new IllegalArgumentException(strings[1] == null ? s : MessageFormat.format(strings[1], s));
        }
    }

    // Restores an XOR-encoded string constant.
    private static String decode(String packed, int key) {
        char[] chars = packed.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 83;
                    break;
                case 1:
                    mask = 55;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 121;
                    break;
                case 4:
                    mask = 111;
                    break;
                case 5:
                    mask = 7;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
