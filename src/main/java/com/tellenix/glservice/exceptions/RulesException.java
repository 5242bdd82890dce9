package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * A rules model that can't be parsed or installed.
 */
public class RulesException extends FlxException {

    private static final long serialVersionUID = 1L;

    public RulesException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
}
