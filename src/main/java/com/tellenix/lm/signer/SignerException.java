package com.tellenix.lm.signer;

import com.tellenix.lm.FlxException;

/**
 * A signing or key error, carrying a resource key like every {@link FlxException}.
 */
public class SignerException extends FlxException {

    public SignerException(String key) {
        super(key);
    }

    public SignerException(String key, Object... arguments) {
        super(key, arguments);
    }

    public SignerException(Throwable cause, String key) {
        super(cause, key);
    }

    public SignerException(Throwable cause, String key, Object... arguments) {
        super(cause, key, arguments);
    }
}
