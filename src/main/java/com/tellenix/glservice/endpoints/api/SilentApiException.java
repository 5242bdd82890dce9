/*
 * Checked exception that skips stack-trace capture, so creating and throwing it costs less. The
 * no-argument form uses one fixed message decoded when the class is initialised; the other
 * constructors pass their arguments on to FlxException.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.lm.FlxException;

public class SilentApiException extends FlxException 
{
    private static final long serialVersionUID = 4329396123746334102L;

    public SilentApiException()
    {
        super(messages);
    }

    public SilentApiException(String msg)
    {
        super(msg);
    }

    public SilentApiException(String key, Object... params)
    {
        super(key, params);
    }

    /**
     * Returning this without calling super leaves the stack trace empty, so logs show no frames
     * for this exception.
     */
    @Override
    public synchronized Throwable fillInStackTrace() 
    {
        return this;
    }

	/**
	 * Static initialisation runs before any constructor, so the no-argument constructor always
	 * finds this set.
	 */
	private static final String messages = decode("", 24);

	// the string is stored masked
	private static String decode(final String packed, final int key) {
		final char[] chars = packed.toCharArray();
		for (int j = 0; j < chars.length; j++) {
			chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
		}
		return new String(chars).intern();
	}

	private static int mask(final int position) {
		switch (position % 7) {
			case 0:
				return 13;
			case 1:
				return 14;
			case 2:
				return 96;
			case 3:
				return 75;
			case 4:
				return 93;
			case 5:
				return 22;
			default:
				return 70;
		}
	}

}
