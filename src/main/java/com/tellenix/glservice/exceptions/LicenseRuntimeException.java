/*
 * Unchecked exception with only a no-argument constructor, which always hands the superclass the
 * same shared static message.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxRuntimeException;

public class LicenseRuntimeException extends FlxRuntimeException {

    private static final String message = "".intern();

    public LicenseRuntimeException() {
        super(message);
    }
}
