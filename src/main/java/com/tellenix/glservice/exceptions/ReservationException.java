package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * A reservation or reservation group that can't be applied as given.
 */
public class ReservationException extends FlxException {

    private static final long serialVersionUID = 1L;

    public ReservationException(String messageKey) {
        super(messageKey);
    }

    public ReservationException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
}
