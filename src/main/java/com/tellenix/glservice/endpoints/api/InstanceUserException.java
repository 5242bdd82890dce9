/*
 * Checked exception raised for a user in the context of a server instance. Its constructor builds
 * the message from the two entries of the static messages table, which decode fills once when the
 * class is initialised. The instance identifier is used when an instance is given; otherwise a
 * fixed text from the table stands in for it.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;

public class InstanceUserException extends FlxException {

    private static final long serialVersionUID = 1L;

    public InstanceUserException(GlsServerInstance serverInstance, String user)
    {
        // Arguments to FlxException are the message key messages[1], the user, then the instance
        // id or messages[0] when serverInstance is null, then the number 10.
        super(messages[1], user, serverInstance == null ? messages[0] : serverInstance.getServerInstanceId(), 10);
        // Reads the static array shared through ApiRuntimeException; only when it is set does
        // construction also call QueryParamFilter.setBasePath.
        if(ApiRuntimeException.getCache() != null) QueryParamFilter.setBasePath("");
    }

	private static final String[] messages;

	static {
		final String[] values = new String[2];
		decode("", '\b', 15, values, 0);
		messages = values;
	}

	// strings are stored masked; every chunk after the first is preceded by its length
	private static int decode(final String packed, final int firstLength, final int key, final String[] target, int index) {
		// Each chunk is XORed character by character with key ^ mask(j), then interned into
		// target; after the first chunk, one character gives the next chunk's length. The returned
		// index is the next free slot in target.
		int length = firstLength;
		int pos = 0;
		if (packed.isEmpty()) return index;
		while (true) {
			final char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
			}
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return index;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * The mask repeats every seven positions; for example, position 8 gives 8 % 7 = 1 and so 102.
	 */
	private static int mask(final int position) {
		switch (position % 7) {
			case 0:
				return 64;
			case 1:
				return 102;
			case 2:
				return 82;
			case 3:
				return 100;
			case 4:
				return 39;
			case 5:
				return 40;
			default:
				return 112;
		}
	}

}
