package com.tellenix.glservice.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown to answer a request with 429 Too Many Requests
 *
 */
@ResponseStatus(value = HttpStatus.TOO_MANY_REQUESTS)
public class RequestThrottledException extends RuntimeException {

}
