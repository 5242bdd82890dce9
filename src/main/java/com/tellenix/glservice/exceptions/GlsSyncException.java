package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxRuntimeException;

/**
 * Stops a sync that is under way, for instance because the server is closing or the instance is
 * throttled. Unchecked, so that it can leave the stream operations the sync runs in; the sync's
 * caller catches it.
 */
public class GlsSyncException extends FlxRuntimeException {

    private static final long serialVersionUID = 1L;

    public GlsSyncException() {
        super((String) null);
    }

    public GlsSyncException(String messageKey) {
        super(messageKey);
    }
}
