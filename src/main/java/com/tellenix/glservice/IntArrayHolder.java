package com.tellenix.glservice;

/**
 * Holds an int array that the rule parser and the matchers share; null until set.
 */
public final class IntArrayHolder {

    private static int[] value;

    private IntArrayHolder() {
    }

    public static int[] get() {
        return value;
    }

    public static void set(int[] newValue) {
        value = newValue;
    }
}
