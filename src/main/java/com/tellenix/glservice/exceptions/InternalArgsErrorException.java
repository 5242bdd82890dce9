/*
 * Coded exception for internal failures, built from a message key and format arguments.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.SharedConstants.ErrorCode;

/**
 * Internal error exception with arguments.
 */
public class InternalArgsErrorException extends CodedFlxException {

	/**
	 * Supplies SERVER_INTERNAL_ERROR as the code before delegating to the coded constructor.
	 */
	public InternalArgsErrorException(final String errorKey, final Object... args) {
        this(ErrorCode.SERVER_INTERNAL_ERROR, errorKey, args);
    }

    public InternalArgsErrorException(final ErrorCode errorCode, final String errorKey, final Object... args) {
        super(errorCode, errorKey, args);
    }
    
}
