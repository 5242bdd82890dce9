/*
 * BadRequestException whose key-only constructor supplies the code: new
 * SimpleBadRequestException("k") becomes this(SERVER_BAD_REQUEST, "k") and then
 * BadRequestException(code, key). The other two constructors forward an explicit code.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.SharedConstants.ErrorCode;

/**
 * A non-specific exception for a bad request.
 *
 */
public class SimpleBadRequestException extends BadRequestException {
	
	public SimpleBadRequestException(ErrorCode errorCode, String messageKey) {
		super(errorCode, messageKey);
	}
	
	public SimpleBadRequestException(String messageKey) {
		this(ErrorCode.SERVER_BAD_REQUEST, messageKey);
	}

	public SimpleBadRequestException(ErrorCode errorCode, String messageKey, Object... arguments) {
		super(errorCode, messageKey, arguments);
	}

	private static final long serialVersionUID = 1L;

	
}
