package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * A service-level failure with a message key and its arguments, such as a stored value that
 * can't be read or anchor data in an unexpected state.
 */
public class ServiceException extends FlxException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
}
