package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * A host id that can't be used as asked, such as one the machine does not have.
 */
public class HostIdException extends FlxException {

    private static final long serialVersionUID = 1L;

    public HostIdException(String messageKey) {
        super(messageKey);
    }

    public HostIdException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
}
