package com.tellenix.glservice.types;

/**
 * Converts setting text to typed values.
 */
public final class TypeConverter {

    private TypeConverter() {
    }

    /**
     * @param text decimal text, may be null
     * @return the int the text holds, or {@link Integer#MIN_VALUE} when it holds none
     */
    public static int toInt(String text) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }
}
