package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxRuntimeException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A request that clashes with work already under way, such as a client expiry asked for an
 * instance whose expiry is running. Answered with status 409.
 */
@ResponseStatus(value = HttpStatus.CONFLICT)
public class ConflictException extends FlxRuntimeException {

    private static final long serialVersionUID = 1L;

    public ConflictException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
}
