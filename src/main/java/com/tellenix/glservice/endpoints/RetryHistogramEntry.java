/*
 * Immutable pair of a retry count and the number of transactions that completed after that many
 * retries, plus a class-wide enabled flag that the constructor reads.
 */
package com.tellenix.glservice.endpoints;

import com.tellenix.glservice.logging.FormatLogger;

public class RetryHistogramEntry {
    // Count of retries required to complete this transaction
    private final int retryCount;
    // Count of transactions requiring this number of retries
    private final int successCount;
    /**
     * Shared by every instance and false by default; isEnabled and isDisabled read it, setEnabled
     * writes it.
     */
    private static boolean enabled;

    static {
        if (isEnabled()) {
            setEnabled(true);
        }
    }
    
    public int getRetryCount() {
        return retryCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public RetryHistogramEntry(int atRetryCount, int numberOfSuccesses) {
        boolean disabled = isDisabled();
        this.retryCount = atRetryCount;
        this.successCount = numberOfSuccesses;
        // When the class flag is on, each construction replaces FormatLogger's loggers with a
        // fresh five-slot array.
        if (!disabled) {
            FormatLogger.setLoggers(new FormatLogger[5]);
        }
    }

    public static void setEnabled(boolean enabled) {
        RetryHistogramEntry.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !isEnabled();
    }
}
