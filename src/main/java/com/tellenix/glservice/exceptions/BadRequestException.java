/*
 * Exception for bad requests that supplies ErrorCode.SERVER_BAD_REQUEST when the caller gives no
 * code, then hands everything to ErrorCodeException. The first five constructors add that default
 * and delegate to the last five, which pass straight to the superclass. For example, new
 * BadRequestException() becomes ErrorCodeException(SERVER_BAD_REQUEST), whose message key is that
 * code's getKey().
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.SharedConstants.ErrorCode;
import com.tellenix.lm.binary.StatusList;

public class BadRequestException extends ErrorCodeException {

	private static final long serialVersionUID = -4392580226183546793L;

	public BadRequestException() {
		this(ErrorCode.SERVER_BAD_REQUEST);
		
	}
	
	public BadRequestException(String messageKey) {
		this(ErrorCode.SERVER_BAD_REQUEST, messageKey);
	}

	/**
	 * A call with a key and no arguments picks the constructor above instead, since Java prefers a
	 * fixed-arity match over varargs.
	 */
	public BadRequestException(String messageKey, Object... arguments) {
		this(ErrorCode.SERVER_BAD_REQUEST, messageKey, arguments);
	}

	public BadRequestException(Throwable cause, String messageKey) {
		this(cause, ErrorCode.SERVER_BAD_REQUEST, messageKey);
	}

	public BadRequestException(Throwable cause, String messageKey, Object... arguments) {
		this(cause, ErrorCode.SERVER_BAD_REQUEST, messageKey, arguments);
	}

	public BadRequestException(ErrorCode errorCode) {
		super(errorCode);
	}


	public BadRequestException(ErrorCode errorCode, String messageKey) {
		super(errorCode, messageKey);
	}

	
	public BadRequestException(ErrorCode errorCode, String messageKey, Object... arguments) {
		super(errorCode, messageKey, arguments);
	}

	public BadRequestException(Throwable cause, ErrorCode errorCode, String messageKey) {
		super(cause, errorCode, messageKey);
	}

	public BadRequestException(Throwable cause, ErrorCode errorCode, String messageKey, Object... arguments) {
		super(cause, errorCode, messageKey, arguments);
	}

	public StatusList getStatusList()
	{
		return null;
	}
	
	/**
	 * Static and shared by every instance; getFallbackArgs returns whatever array was last passed
	 * to setFallbackArgs, including null.
	 */
	private static String[] fallbackArgs;

	public static String[] getFallbackArgs()
	{
		return fallbackArgs;
	}

	public static void setFallbackArgs( String[] fallbackArgs )
	{
		BadRequestException.fallbackArgs = fallbackArgs;
	}

	static {
		if (getFallbackArgs() != null) setFallbackArgs(new String[1]);
	}
	
}
