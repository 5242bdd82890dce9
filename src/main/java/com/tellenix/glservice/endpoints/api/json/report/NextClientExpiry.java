/*
 * Holds the seconds until the next client expiry as an immutable Jackson-serialised value,
 * documented in the OpenAPI schema as NextClientExpiryReport. A static initialiser fills two label
 * slots through decode, and toString joins the class name with the labelled seconds value.
 */
package com.tellenix.glservice.endpoints.api.json.report;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.StringJoiner;

@Schema(name="NextClientExpiryReport")
public class NextClientExpiry {
	@JsonProperty @Schema(description = "seconds to next client expiry")
	private final int seconds;
	private static final String[] LABELS;

	static {
		String[] decoded = new String[2];
		decode(decoded, 0, "", '\b', 25);
		LABELS = decoded;
	}

	/**
	 * Unpacks length-prefixed, XOR-masked strings from {@code packed} into {@code target},
	 * starting at {@code index}; returns the next free index.
	 */
	private static int decode(String[] target, int index, String packed, char firstLength, int key)
	{
		// The first chunk is firstLength chars long and each later length is the char right after
		// the previous chunk; every char is XORed with key ^ mask(j), j being its position within
		// its own chunk.
		int total = packed.length();
		int chunkLength = firstLength;
		int pos = 0;
		if (packed.isEmpty()) return index;
		while (true) {
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++)
				chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
			target[index++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= total)
				return index;
			chunkLength = packed.charAt(pos++);
		}
	}

	/**
	 * Seven values repeat by position, so position 9 uses the same mask as position 2.
	 */
	private static int mask(int position)
	{
		switch (position % 7) {
			case 0:
				return 114;
			case 1:
				return 82;
			case 2:
				return 63;
			case 3:
				return 101;
			case 4:
				return 99;
			case 5:
				return 122;
			default:
				return 114;
		}
	}

	public int getSeconds() { return seconds; }

	public NextClientExpiry(int t)
	{this.seconds = t;}

	@Override
	public String toString() {
		String[] labels = LABELS;
		// labels[1] is the separator and labels[0] prefixes the seconds value, the only element
		// added.
		return new StringJoiner(labels[1], NextClientExpiry.class.getSimpleName() + "",
			"")
			.add(labels[0] + seconds)
			.toString();
	}

}
