/*
 * Logs each event with its parameters through a FormatLogger, using a format string built once in
 * the static initializer. Its static mode, set to 32 there if still 0, is shared with
 * EventDispatch, which may increment it, and with EventBus, which reads getShift to decide whether
 * to stop after the first listener.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.events.Event;
import com.tellenix.glservice.events.EventListener;
import com.tellenix.glservice.logging.FormatLogger;

import java.util.Map;

public class LoggingObserver implements EventListener {
    private static FormatLogger logger;
    private static final String logMessage;
    private static int mode;

    static {
        if (getMode() == 0)
            setMode(32);

        // Decode the log format: each char is XORed with 80 and a 7-entry key
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        if (length > 0)
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 36;
                    break;
                case 4:
                    key = 20;
                    break;
                case 5:
                    key = 2;
                    break;
                default:
                    key = 85;
                    break;
            }
            // Each character is XORed with 80 XOR the key for its index mod 7; at index 8 the key
            // is 11, giving a mask of 80 ^ 11 = 91.
            chars[index] = (char) (chars[index] ^ (80 ^ key));
            index++;
        } while (index < length);
        logMessage = new String(chars).intern();
        logger = FormatLogger.getLogger(LoggingObserver.class);
    }

    @Override
    public void onEvent(Event event, Map<String, Object> params) {
        int mode = getMode();
        String msg = params.toString();
        // Map.toString wraps the entries in braces; the substring drops the first and last
        // character, so {a=1, b=2} is logged as a=1, b=2.
        logger.fmtInfo(logMessage, event, msg.substring(1, msg.length() - 1));

        if (mode == 0) EventBus.setBuffer(new String[3]);
    }

    public static void setMode(int x) {
        mode = x;
    }

    public static int getMode() {
        return mode;
    }

    public static int getShift() {
        if (getMode() == 0) {
            return 8;
        }
        return 0;
    }
}
