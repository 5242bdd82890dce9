/*
 * Spring answers with the status on the class annotation when this escapes a web handler; both
 * constructors only forward the message key and optional format arguments to FlxException.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.SERVICE_UNAVAILABLE)
public class ServerNotReadyException extends FlxException {
	private static final long serialVersionUID = 1L;
	/**
	 * Response status 503 if server is not up yet.
	 *
	 */
	public ServerNotReadyException(String messageKey) {
		super(messageKey);
	}

	public ServerNotReadyException(String messageKey, Object... arguments) {
		super(messageKey, arguments);
	}


}
