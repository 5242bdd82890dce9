/*
 * Exposes a log function to MVEL expressions through @Mvel, writing each message at the logger's
 * policy level.
 */
package com.tellenix.glservice.checkout;

import com.tellenix.glservice.logging.FormatLogger;

public class MvelLogFunctions {
    protected static final FormatLogger logger = FormatLogger
            .getLogger(MvelLogFunctions.class);

    @Mvel("log")
    public static void log(String message) {
        MvelLogFunctions.logger.policy(message);
    }
}
