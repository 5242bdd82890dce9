package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * Anchor data that can't be read or written.
 */
public class AnchorException extends FlxException {

    private static final long serialVersionUID = 1L;

    public AnchorException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
}
