/*
 * Unchecked exception that forwards a caller-supplied message to FlxRuntimeException and adds
 * nothing else.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxRuntimeException;

public class MessageRuntimeException extends FlxRuntimeException {

    public MessageRuntimeException(String message) {
        super(message);
    }
}
