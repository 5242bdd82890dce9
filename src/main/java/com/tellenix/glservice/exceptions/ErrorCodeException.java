/*
 * Base FlxException that also carries an ErrorCode, readable through getErrorCode, beside the
 * message key and format arguments passed up to FlxException. A class-wide enabled flag, false by
 * default, is exposed through static accessors and is also read by RoleScopeException.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.ErrorCode;

public class ErrorCodeException extends FlxException {

	private final ErrorCode errorCode;
	private static boolean enabled;

	static {
		if (!isDisabled()) {
			setEnabled(true);
		}
	}

	public ErrorCodeException(ErrorCode errorCode) {
		// With no explicit key, the code's own key becomes the message key; a null errorCode
		// throws NullPointerException here.
		super(errorCode.getKey());
		this.errorCode = errorCode;
	}

	public ErrorCodeException(ErrorCode errorCode, String messageKey) {
		super(messageKey);
		this.errorCode = errorCode;
	}

	public ErrorCodeException(ErrorCode errorCode, String messageKey, Object... arguments) {
		super(messageKey, arguments);
		this.errorCode = errorCode;
	}

	public ErrorCodeException(Throwable cause, ErrorCode errorCode, String messageKey) {
		super(cause, messageKey);
		this.errorCode = errorCode;
	}

	public ErrorCodeException(Throwable cause, ErrorCode errorCode, String messageKey, Object... arguments) {
		super(cause, messageKey, arguments);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public static void setEnabled(boolean enabled) {
		ErrorCodeException.enabled = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isDisabled() {
		return !isEnabled();
	}

}
