package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The object a REST API request names (instance, user, reservation, host id...) does not exist.
 * Answered with status 404.
 */
@ResponseStatus(value = HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends FlxException {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String messageKey) {
        super(messageKey);
    }

    public ResourceNotFoundException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
}
