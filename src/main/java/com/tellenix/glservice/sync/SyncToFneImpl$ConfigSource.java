/*
 * Registers a sync configuration group and its items with ConfigService, using names decoded at
 * class load. The first three items (a boolean, a string and a duration) get the listener held by
 * SyncToFneImpl. The remaining two unsigned values and one duration are added without a listener.
 * The static block decodes up to seven names in two passes over separate encoded texts, each pass
 * with its own key.
 */
package com.tellenix.glservice.sync;

import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigGroup;
import com.tellenix.lm.bs.service.ConfigService.ConfigSource;

public class SyncToFneImpl$ConfigSource implements ConfigService.ConfigSource {

	private static final String[] strings;

	// Decodes the string constants in two passes with different keys.
	static {
		// The first pass fills slots in order until its text runs out, then the second pass keeps
		// filling from the next free slot.
		String[] decoded = new String[7];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\u0012';
		int position = -1;
		outer: while (true) {
			int key = 109;
			position++;
			// Stops once the next segment would run past the end of the encoded text, leaving any
			// unfilled slots as they are.
			if (position + segmentLength > encodedLength) { strings = decoded; break; }
			String segment = encoded.substring(position, position + segmentLength);
			// -1 marks the first pass and 0 the second; after each segment it decides which switch
			// branch runs.
			int state = -1;
			while (true) {
				char[] chars = segment.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (state) {
							case 0:
								decoded[count++] = value;
								if ((position += segmentLength) < encodedLength) {
									segmentLength = encoded.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += segmentLength) < encodedLength) {
									segmentLength = encoded.charAt(position);
									// More segments remain in the first text, so the outer loop
									// restarts, which resets the key and steps over the length
									// char.
									continue outer;
								}
								// The first text is used up, so the loop switches to the second
								// text and resets position and length. It then falls through to
								// set the second key and load that text's first segment.
								encoded = "";
								encodedLength = "".length();
								segmentLength = '\u0012';
								position = -1;
								break;
						}
						key = 8;
						position++;
						segment = encoded.substring(position, position + segmentLength);
						// In state 0, a finished segment either loads the following one or ends
						// decoding.
						state = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 100;
							break;
						case 1:
							mask = 33;
							break;
						case 2:
							mask = 38;
							break;
						case 3:
							mask = 5;
							break;
						case 4:
							mask = 84;
							break;
						case 5:
							mask = 59;
							break;
						default:
							mask = 23;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public void addConfigItems() {
		ConfigService.ConfigGroup syncGroup = ConfigService.addGroup(strings[4]);
		syncGroup.addBoolean(new String[]{strings[0]}).addListener(SyncToFneImpl.getListener());
		syncGroup.addString(new String[]{strings[6]}).addListener(SyncToFneImpl.getListener());
		syncGroup.addDuration(new String[]{strings[5]}).addListener(SyncToFneImpl.getListener());
		syncGroup.addUnsigned(new String[]{strings[1]});
		syncGroup.addUnsigned(new String[]{strings[3]});
		syncGroup.addDuration(new String[]{strings[2]});
	}

}
