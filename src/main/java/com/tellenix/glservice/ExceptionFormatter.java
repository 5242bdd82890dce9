package com.tellenix.glservice;

import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxMessage;

/**
 * Turns exceptions into text and into message keys with arguments, for logs and REST API error
 * responses.
 */
public class ExceptionFormatter extends ExceptionUtil {

    /**
     * @param e an exception
     * @return a message keyed by the exception's class name, with the exception's text as its
     *         argument
     */
    public static FlxMessage toFlxMessage(Throwable e) {
        return new FlxMessage(e.getClass().getName(), new Object[] {toString(e)});
    }
}
