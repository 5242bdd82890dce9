package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * A write refused because the disk the database lives on is short of free space.
 */
public class FreeSpaceException extends FlxException {

    private static final long serialVersionUID = 1L;

    public FreeSpaceException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
}
