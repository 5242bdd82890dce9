package com.tellenix.glservice;

import javax.annotation.Nonnull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to parse versions.
 * Validates and encodes them.
 *
 */
public class VersionParser {


    @SuppressWarnings("unused,FieldCanBeLocal")
    private static Pattern versionPattern;
    @SuppressWarnings("unused")
    private static String[] cachedStrings;

    static {
        if (getCachedStrings() == null) {
            VersionParser.setCachedStrings(new String[5]);
        }
        // Decodes the stored pattern.
        char[] chars = "".toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 13;
                    break;
                case 4:
                    mask = 53;
                    break;
                case 5:
                    mask = 94;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (30 ^ mask));
            index++;
        } while (index < chars.length);
        String pattern = new String(chars);
        VersionParser.versionPattern = Pattern.compile(pattern.intern());
    }

    //  -----------------------------------------------------------------------------------------
    //  Private methods.
    //  -----------------------------------------------------------------------------------------
    private static int parseRequired(@Nonnull String value) {
        return Integer.parseInt(value + "");
    }

    private static int parseOptional(String value) {
        return (value == null) ? 0 : Integer.parseInt(value + "");
    }

    //  -----------------------------------------------------------------------------------------
    //  Public methods.
    //  -----------------------------------------------------------------------------------------

    /**
     * Encodes a version as a long.
     * First group << 16 + third group.
     * @param featureVersion the version to encode.
     * @return the encoded version, or null if it does not match.
     */
    public static Long encodeVersion(String featureVersion) {
        if (featureVersion != null && !featureVersion.isEmpty()) {
            final Matcher matcher = VersionParser.versionPattern.matcher(featureVersion);
            if (matcher.matches()) {
                final long high = (long) VersionParser.parseRequired(matcher.group(1));
                final int low = VersionParser.parseOptional(matcher.group(3));
                return (high << 16) + low;
            }
        }
        return null;
    }

    /**
     * Determines if a version is valid.
     * Valid means it matches the version pattern.
     * @param featureVersion the string to test.
     * @return true if the value is valid.
     */
    public static boolean isValidVersion(String featureVersion) {
        if (featureVersion != null && !featureVersion.isEmpty()) {
            final Matcher matcher = VersionParser.versionPattern.matcher(featureVersion);
            return matcher.matches();
        }
        return false;
    }

    @SuppressWarnings("all")
    public static void setCachedStrings(String[] cachedStrings) {
        VersionParser.cachedStrings = cachedStrings;
    }

    @SuppressWarnings("all")
    public static String[] getCachedStrings() {
        return cachedStrings;
    }
}
