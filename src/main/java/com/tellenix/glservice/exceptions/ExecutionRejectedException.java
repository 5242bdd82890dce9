package com.tellenix.glservice.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A call refused by an instance's bulkhead because no permit came free in time. Answered with
 * status 503.
 */
@ResponseStatus(value = HttpStatus.SERVICE_UNAVAILABLE)
public class ExecutionRejectedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExecutionRejectedException() {
        super();
    }
}
