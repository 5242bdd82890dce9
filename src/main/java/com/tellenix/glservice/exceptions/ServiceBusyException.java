/*
 * FlxException that Spring maps to 503 Service Unavailable, with a default message shared by all
 * instances through static accessors.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.SERVICE_UNAVAILABLE)
public class ServiceBusyException extends FlxException
{
    private static final long serialVersionUID = 1L;

    public ServiceBusyException(String messageKey)
    {
        super(messageKey);
    }

    public ServiceBusyException(String messageKey, Object... arguments)
    {
        super(messageKey, arguments);
    }

    private static String defaultMessage;

    public static String getDefaultMessage()
    {
        return defaultMessage;
    }

    public static void setDefaultMessage( String defaultMessage )
    {
        ServiceBusyException.defaultMessage = defaultMessage;
    }

    static {
        // The field is null at class load, so this always runs; after that, getDefaultMessage
        // returns null only if setDefaultMessage(null) is called.
        if (getDefaultMessage() == null) setDefaultMessage("");
    }
}
