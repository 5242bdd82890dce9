package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * A database query that can't be run as asked, such as a lookup of partitions by a bad name or
 * id.
 */
public class QueryException extends FlxException {

    private static final long serialVersionUID = 1L;

    public QueryException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
}
