/*
 * Jackson serializer that writes a Date as a string. A date that DateChecks reports as permanent
 * is written as the fixed text formats[0]; other dates are formatted in UTC with the pattern
 * formats[1] through DateFormatUtils. Both strings come from a table decoded once when the class
 * is initialised.
 */
package com.tellenix.glservice.endpoints.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tellenix.glservice.conversions.DateChecks;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public class UtcDateSerializer extends JsonSerializer<Date> {
	private static final String[] formats;

	static {
		final String[] values = new String[2];
		decode("", '\t', 40, values, 0);
		formats = values;
	}

    @Override
    public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // Read once per call; it decides whether the method returns right after writing the
        // permanent-date text.
        boolean stop = RestApiAuthorizeCommon$Token.isNotFlag();
		try {
	        if(DateChecks.isPermanentDate(value))
	        {
                // For a permanent date the fixed text is written in place of a formatted
                // timestamp.
                jgen.writeString(formats[0]);
                if(stop) return;
	        }
		} catch(IOException e) { throw e; }

    	try {
            // formatUTC renders the date in the UTC zone whatever the JVM default zone is.
            jgen.writeString(DateFormatUtils.formatUTC(value, formats[1]));
    	} catch(IOException e) { throw e; }
    }

	/**
	 * Protected, so code outside this package and its subclasses cannot call new on it directly.
	 */
	protected UtcDateSerializer() {
		super();
	}

	// strings are stored masked; every chunk after the first is preceded by its length
	private static int decode(final String packed, final int firstLength, final int key, final String[] target, int index) {
		// Here the empty check comes before any state is set up, so empty input returns index with
		// target unchanged.
		if (packed.isEmpty()) return index;
		int length = firstLength;
		int pos = 0;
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
	 * The mask repeats every seven positions; position 3 gives 42, and with key 40 the XOR value
	 * there is 40 ^ 42 = 2.
	 */
	private static int mask(final int position) {
		switch (position % 7) {
			case 0:
				return 21;
			case 1:
				return 110;
			case 2:
				return 18;
			case 3:
				return 42;
			case 4:
				return 34;
			case 5:
				return 41;
			default:
				return 18;
		}
	}
}
