package com.tellenix.glservice.entities;

/**
 * Cuts text to the length of the column it is stored in.
 */
public final class TruncateField {

    private TruncateField() {
    }

    /**
     * The value itself if it is null or fits, else its first {@code maxLength} characters.
     */
    public static String truncate(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }
}
