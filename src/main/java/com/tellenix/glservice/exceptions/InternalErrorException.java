/*
 * Coded exception for internal failures that accepts any mix of error code, message key, format
 * arguments and cause. Constructors without an ErrorCode supply SERVER_INTERNAL_ERROR and forward
 * to the matching coded constructor. The coded constructors pass everything straight to
 * CodedFlxException.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.SharedConstants.ErrorCode;

public class InternalErrorException extends CodedFlxException {
	private static final long serialVersionUID = -2341065543521101397L;

    /**
     * A call with only a key matches this fixed-arity form ahead of the varargs overload below,
     * because Java tries non-varargs overloads first.
     */
    public InternalErrorException(final String errorKey) {
        this(ErrorCode.SERVER_INTERNAL_ERROR, errorKey);
    }

    public InternalErrorException(final String errorKey, final Object... args) {
        this(ErrorCode.SERVER_INTERNAL_ERROR, errorKey, args);
    }

    public InternalErrorException(final Throwable cause, final String errorKey) {
        this(cause, ErrorCode.SERVER_INTERNAL_ERROR, errorKey);
    }

    public InternalErrorException(final Throwable cause, final String errorKey, final Object... args) {
        this(cause, ErrorCode.SERVER_INTERNAL_ERROR, errorKey, args);
    }
    
    /**
     * The message key comes from the code itself, through the single-argument CodedFlxException
     * constructor.
     */
    public InternalErrorException(final ErrorCode errorCode) {
        super(errorCode);
    }

    public InternalErrorException(final ErrorCode errorCode, final String errorKey) {
        super(errorCode, errorKey);
    }

    public InternalErrorException(final ErrorCode errorCode, final String errorKey, final Object... args) {
        super(errorCode, errorKey, args);
    }

    public InternalErrorException(final Throwable cause, final ErrorCode errorCode, final String errorKey) {
        super(cause, errorCode, errorKey);
    }

    public InternalErrorException(final Throwable cause, final ErrorCode errorCode, final String errorKey, final Object... args) {
        super(cause, errorCode, errorKey, args);
    }
}
