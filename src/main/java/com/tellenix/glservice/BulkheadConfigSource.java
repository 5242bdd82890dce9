/*
 * Registers a configuration group holding a boolean, an unsigned and a duration item, all three
 * listening through one shared ConfigChangeHandler, and installs a one-slot guard array on
 * BulkheadPermit when QueryParamFilter reports no base path. The group and item names come from
 * STRINGS, which the static initializer fills once at class load, before addConfigItems can run.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigGroup;
import com.tellenix.lm.bs.service.ConfigService.ConfigSource;

public class BulkheadConfigSource implements ConfigSource {

	@Override
	public void addConfigItems() {
		ConfigChangeHandler changeHandler = new ConfigChangeHandler();
		ConfigGroup configGroup = ConfigService.addGroup(STRINGS[3]);
		configGroup.addBoolean(STRINGS[1]).addListener(changeHandler);
		configGroup.addUnsigned(STRINGS[0]).addListener(changeHandler);
		configGroup.addDuration(STRINGS[2]).addListener(changeHandler);
		if (QueryParamFilter.getBasePath() == null) {
			BulkheadPermit.setGuards(new QueryParamFilter[1]);
		}
	}

	private static final String[] STRINGS;

	// The string constants are stored encrypted in two blocks of length-prefixed entries.
	static {
		String[] strings = new String[4];
		int count = 0;
		String data = "";
		int key = 27;
		char size = '\u0019';
		boolean secondBlock = false;
		int pos = 0;
		if (data.isEmpty()) java.util.Arrays.fill(strings, ""); else
		while (true) {
			strings[count++] = decrypt(data.substring(pos, pos + size), key);
			pos += size;
			if (pos < data.length()) {
				// Each entry after the first is preceded by one char that gives its length.
				size = data.charAt(pos++);
			} else if (!secondBlock) {
				data = "";
				key = 120;
				size = '\u0018';
				secondBlock = true;
				pos = 0;
			} else {
				break;
			}
		}
		STRINGS = strings;
	}

	private static String decrypt(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 67;
					break;
				case 1:
					mask = 74;
					break;
				case 2:
					mask = 2;
					break;
				case 3:
					mask = 71;
					break;
				case 4:
					mask = 14;
					break;
				case 5:
					mask = 111;
					break;
				default:
					mask = 13;
					break;
			}
			// The mask repeats every 7 positions; for key 27 at index 8, i % 7 is 1, so that char
			// is XORed with 27 ^ 74 = 81.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

}
