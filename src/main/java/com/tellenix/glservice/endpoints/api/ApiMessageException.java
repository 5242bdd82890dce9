/*
 * Checked exception with no logic of its own; both constructors pass their arguments unchanged to
 * the matching FlxException constructor.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.lm.FlxException;

public class ApiMessageException extends FlxException {

    private static final long serialVersionUID = 2285025542180965373L;

    public ApiMessageException(String msg)
    {
        super(msg);
    }

    public ApiMessageException(String key, Object... params)
    {
        super(key, params);
    }
}
