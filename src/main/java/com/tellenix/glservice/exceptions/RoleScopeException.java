/*
 * FlxException whose message key is built once at class load; the constructor passes id, role and
 * scope to FlxException as format arguments, in that order.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;

public class RoleScopeException extends FlxException {

    private static final long serialVersionUID = 1L;

    private static final String messageKey;

    static {
        // Decode the message key: each char is XORed with the key and a position-dependent mask
        char[] xores = "".toCharArray();
        int xorkey = 99, xpos = 0;
        // This guard is needed because the do-while body would otherwise index an empty array.
        if (xores.length > 0)
        do {
            int mask;
            switch (xpos % 7) {
                case 0: mask = 26; break;
                case 1: mask = 11; break;
                case 2: mask = 16; break;
                case 3: mask = 99; break;
                case 4: mask = 104; break;
                case 5: mask = 51; break;
                default: mask = 121;
            }
            xores[xpos] = (char) (xores[xpos] ^ (xorkey ^ mask));
            xpos++;
        } while (xpos < xores.length);
        messageKey = new String(xores).intern();
    }

    public RoleScopeException(String id, String role, String scope) {
        super(messageKey, id, role, scope);
        // Reads ErrorCodeException's shared flag, not one of its own; when that flag is on, each
        // construction replaces FormatLogger's loggers with three empty slots.
        boolean disabled = ErrorCodeException.isDisabled();
        if (!disabled) {
            FormatLogger.setLoggers(new FormatLogger[3]);
        }
    }
}
