/*
 * Exception type that pairs an ErrorCode with the message key and optional arguments passed up to
 * FlxException. The single-argument constructor takes its message key from the code itself. The
 * other constructors accept a separate key, format arguments and a cause, and getErrorCode returns
 * the code whichever constructor was used.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.ErrorCode;

public class CodedFlxException extends FlxException {

    private final ErrorCode errorCode;
    private static int[] flags;

    static {
        // Creates a four-element array only when none is set yet; the array is shared by the whole
        // class, and setFlags can replace it at any time.
        if (getFlags() == null) {
            setFlags(new int[4]);
        }
    }
    
    public CodedFlxException(final ErrorCode errorCode) {
        super(errorCode.getKey());
        this.errorCode = errorCode;
    }
    
    public CodedFlxException(final ErrorCode errorCode, final String errorKey) {
        super(errorKey);
        this.errorCode = errorCode;
    }

    public CodedFlxException(final ErrorCode errorCode, final String errorKey, final Object... args) {
        super(errorKey, args);
        this.errorCode = errorCode;
    }

    public CodedFlxException(final Throwable cause, final ErrorCode errorCode, final String errorKey) {
        super(cause, errorKey);
        this.errorCode = errorCode;
    }

    public CodedFlxException(final Throwable cause, final ErrorCode errorCode, final String errorKey, final Object... args) {
        super(cause, errorKey, args);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public static void setFlags(final int[] flags) {
        CodedFlxException.flags = flags;
    }

    public static int[] getFlags() {
        return flags;
    }

}
