package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * A failure of a call between the server and another service: a refused caller of a command, a
 * remote request that could not be made or that failed.
 */
public class GlServiceException extends FlxException {

    private static final long serialVersionUID = 1L;

    public GlServiceException(String messageKey) {
        super(messageKey);
    }

    public GlServiceException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
}
