package com.tellenix.lm;

import java.io.FileNotFoundException;

/**
 * Turns exceptions into short, readable text and searches their cause chains.
 */
public class ExceptionUtil {

    /**
     * Prefers the localized message; for FlxException that is the text formatted from the key.
     */
    public static String toString(Throwable t) {
        String result = t.getLocalizedMessage();
        // With no message, falls back to the class name from toString().
        if (result == null) {
            result = t.toString();
            // Removes the 10-character "java.lang." prefix, so "java.lang.NullPointerException"
            // becomes "NullPointerException".
            if (result.startsWith("java.lang.")) {
                result = result.substring(10);
            }
        }

        if (t instanceof NumberFormatException) {
            result = "Not a valid number. " + result;
        } else if (t instanceof FileNotFoundException) {
            result = "Not found: " + result;
        }

        return result;
    }

    /**
     * Tests if an exception has a cause of a specific type (recursively)
     *
     * @param e the exception to test
     * @param cause the cause to find
     * @return true if a cause in the chain is of the given type
     */
    public static boolean hasCause(Throwable e, Class<? extends Throwable> cause) {
        // Checks only the causes, never e itself, and e must not be null. isAssignableFrom also
        // matches subclasses of the type searched for.
        while ((e = e.getCause()) != null) {
            if (cause.isAssignableFrom(e.getClass())) {
                return true;
            }
        }
        return false;
    }

}
