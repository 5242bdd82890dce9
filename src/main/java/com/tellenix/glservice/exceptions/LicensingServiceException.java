package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * A failure while the served features of a request are put together.
 */
public class LicensingServiceException extends FlxException {

    private static final long serialVersionUID = 1L;

    public LicensingServiceException(Throwable cause, String messageKey) {
        super(cause, messageKey);
    }
}
