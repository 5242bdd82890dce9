package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * A capability request that could not be forwarded to the back office; its key tells the caller
 * whether to start a retry window.
 */
public class LfsForwardException extends FlxException {

    private static final long serialVersionUID = 1L;

    public LfsForwardException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
}
