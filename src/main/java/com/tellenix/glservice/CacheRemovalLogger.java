/*
 * Logs each entry a Caffeine cache removes at trace level, passing the key, the removal cause and
 * whether that cause counts as an eviction to a format string built once at class load.
 */
package com.tellenix.glservice;

import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;

class CacheRemovalLogger implements RemovalListener<Object, Object> {
	private static final String traceMessage;

	static {
		char[] chars = "".toCharArray();
		int length = chars.length;
		int seed = 74;
		int position = 0;
		// decodes the message in place
		while (true) {
			if (length <= position) {
				break;
			}
			int key;
			switch (position % 7) {
				case 0:
					key = 112;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 111;
					break;
				case 4:
					key = 70;
					break;
				case 5:
					key = 7;
					break;
				default:
					key = 70;
					break;
			}
			// Each character is XORed in place with 74 combined with a key chosen by its position
			// modulo 7, and the result is interned as the message.
			chars[position] = (char) (chars[position] ^ (seed ^ key));
			position++;
		}
		traceMessage = new String(chars).intern();
	}

	private CacheRemovalLogger() {
	}

	@Override
	public void onRemoval(Object key, Object value, RemovalCause cause) {
		// The logger is fetched from CacheConfiguration on every removal rather than kept in a
		// field.
		CacheConfiguration.getLogger().fmtTrace(traceMessage, key, cause.toString(), cause.wasEvicted());
	}

	CacheRemovalLogger(ConstructorAccessTagA tag) {
		this();
	}
}
