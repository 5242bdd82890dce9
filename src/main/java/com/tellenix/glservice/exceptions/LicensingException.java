package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * A failure while licenses are looked up, reserved or served for a request.
 */
public class LicensingException extends FlxException {

    private static final long serialVersionUID = 1L;

    public LicensingException(String messageKey) {
        super(messageKey);
    }

    public LicensingException(Throwable cause, String messageKey) {
        super(cause, messageKey);
    }
}
