package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * The server runs on a virtual machine, which the instance's configuration does not allow.
 */
public class VirtualServerNotAllowedException extends FlxException {

    private static final long serialVersionUID = 1L;

    public VirtualServerNotAllowedException(String messageKey) {
        super(messageKey);
    }
}
