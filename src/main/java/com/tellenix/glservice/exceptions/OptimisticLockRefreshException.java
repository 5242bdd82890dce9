/*
 * Unchecked exception that Spring maps to HTTP 409 Conflict when it escapes a web handler. The key
 * is resolved through Resources at construction, so getMessage returns the looked-up text, not the
 * key.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.resources.Resources;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT)
public class OptimisticLockRefreshException extends RuntimeException

{
	private static final long serialVersionUID = 1L;

	// Translate messageKey to preferred locale message
	public OptimisticLockRefreshException(String messageKey)

	{
		super(Resources.getString(messageKey));
	}

	public OptimisticLockRefreshException(String messageKey, Throwable cause)

	{
		super(Resources.getString(messageKey), cause);
	}

}
