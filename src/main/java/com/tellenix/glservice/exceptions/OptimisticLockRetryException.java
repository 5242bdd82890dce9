package com.tellenix.glservice.exceptions;

import com.tellenix.lm.resources.Resources;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown to cause a 503 error back to requestor
 *
 */
@ResponseStatus(value = HttpStatus.SERVICE_UNAVAILABLE)
public class OptimisticLockRetryException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	// Translate messageKey to preferred locale message
	public OptimisticLockRetryException(String messageKey)

	{
		super(Resources.getString(messageKey));
	}

	public OptimisticLockRetryException(String messageKey, Throwable cause)

	{
		super(Resources.getString(messageKey), cause);
	}

}
