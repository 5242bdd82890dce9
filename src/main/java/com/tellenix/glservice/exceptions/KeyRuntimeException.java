/*
 * Unchecked exception whose single constructor forwards a name to FlxRuntimeException.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxRuntimeException;

public class KeyRuntimeException extends FlxRuntimeException {

    public KeyRuntimeException(String name) {
        super(name);
    }
}
