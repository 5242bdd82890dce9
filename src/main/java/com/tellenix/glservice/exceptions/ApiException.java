package com.tellenix.glservice.exceptions;

import com.tellenix.lm.SharedConstants.ErrorCode;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A REST API request that can't be carried out as asked: a missing or bad parameter, a value the
 * API refuses, a body that can't be read. Answered with status 400; the error code defaults to
 * {@link ErrorCode#SERVER_BAD_REQUEST}.
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST)
public class ApiException extends BadRequestException {

    private static final long serialVersionUID = 1L;

    public ApiException(String messageKey) {
        super(messageKey);
    }

    public ApiException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }

    public ApiException(ErrorCode errorCode, String messageKey, Object... arguments) {
        super(errorCode, messageKey, arguments);
    }

    public ApiException(Throwable cause, ErrorCode errorCode, String messageKey) {
        super(cause, errorCode, messageKey);
    }
}
