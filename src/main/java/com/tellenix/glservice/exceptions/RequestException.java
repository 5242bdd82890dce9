package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * A capability request whose options don't fit together, such as asking for everything outside a
 * preview.
 */
public class RequestException extends FlxException {

    private static final long serialVersionUID = 1L;

    public RequestException(String messageKey) {
        super(messageKey);
    }
}
