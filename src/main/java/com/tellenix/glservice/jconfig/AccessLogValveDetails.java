/*
 * Holds the directory, file name parts, date format, pattern, retention and rotation settings for
 * one access log and copies them onto a Tomcat AccessLogValve in one applyTo call. The constructor
 * fixes the location and naming parts, and the setters can change retention, pattern and rotation
 * before applyTo runs. Changes made after applyTo reach a valve only through another applyTo call.
 */
package com.tellenix.glservice.jconfig;

import java.io.File;

import org.apache.catalina.valves.AccessLogValve;

/**
 * Bundles the access log settings that {@link UllsConfiguration} applies to an
 * {@link AccessLogValve}.
 */
class AccessLogValveDetails {
    private final String prefix;
    private final String suffix;
    private final String datePattern;
    private final File parentDir;
    /**
     * Retention in days, 90 until setRetentionDays replaces it; applyTo passes it to setMaxDays.
     */
    private int retentionDays = 90;
    private String pattern;
    private boolean rotatable = true;
    private static final String defaultPattern;

    // Decodes the XOR-masked default pattern.
    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 87;
                    break;
                case 4:
                    mask = 114;
                    break;
                case 5:
                    mask = 81;
                    break;
                default:
                    mask = 43;
                    break;
            }
            // Each char is XORed with 52 combined with a key chosen by its index modulo 7, so
            // indexes 0 and 7 share a key.
            chars[index] = (char) (chars[index] ^ (52 ^ mask));
        }
        defaultPattern = new String(chars).intern();
    }

    public AccessLogValveDetails(final String prefix, final String suffix,
            final String datePattern, final File parentDir) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.datePattern = datePattern;
        this.parentDir = parentDir;
        // Every new instance starts from the class-wide default pattern, and setPattern replaces
        // it for that instance only.
        pattern = defaultPattern;
    }

    public boolean isRotatable() {
        return rotatable;
    }

    /**
     * @param retentionPeriod In days.
     */
    public void setRetentionDays(int retentionPeriod) {
        this.retentionDays = retentionPeriod;
    }

    public void setPattern(final String pattern) {
        this.pattern = pattern;
    }

    /**
     * @param rotateable The feature toggle.
     * @see AccessLogValve#setRotatable(boolean)
     */
    public void setRotatable(final boolean rotateable) {
        this.rotatable = rotateable;
    }

    /**
     * Apply all settings to the given {@link AccessLogValve}.
     * 
     * @param accessLogValve The object to configure.
     */
    public void applyTo(final AccessLogValve accessLogValve) {
        // parentDir is read without a null check, so it must be set. Tomcat builds rotated file
        // names as prefix, then the date in the format set below, then suffix.
        accessLogValve.setDirectory(parentDir.getPath());
        accessLogValve.setPattern(pattern);
        accessLogValve.setPrefix(prefix);
        accessLogValve.setFileDateFormat(datePattern);
        accessLogValve.setSuffix(suffix);
        accessLogValve.setMaxDays(retentionDays);
        accessLogValve.setRotatable(isRotatable());
    }
}
