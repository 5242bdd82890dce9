/*
 * Checked exception that hands either a literal message or a key with format parameters straight
 * to FlxException.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.lm.FlxException;

public class ApiKeyException extends FlxException
{

    private static final long serialVersionUID = -5362986708059584122L;

    public ApiKeyException(String msg)
    {
        super(msg);
    }

    public ApiKeyException(String key, Object... params)
    {
        super(key, params);
    }

}
