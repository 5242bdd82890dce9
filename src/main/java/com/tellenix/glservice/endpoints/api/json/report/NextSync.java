package com.tellenix.glservice.endpoints.api.json.report;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.StringJoiner;

@Schema(name="NextSyncReport")
public class NextSync {
	@JsonProperty @Schema(description = "seconds to next sync job")
	private final int seconds;
	private static boolean enabled;
	private static final String[] LABELS;

	static {
		String[] decoded = new String[2];
		setEnabled(true);
		decode(decoded, 0, "", '\u0002', 66);
		LABELS = decoded;
	}

	/**
	 * Unpacks length-prefixed, XOR-masked strings from {@code packed} into {@code target},
	 * starting at {@code index}; returns the next free index.
	 */
	private static int decode(String[] target, int index, String packed, char firstLength, int key)
	{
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

	private static int mask(int position)
	{
		switch (position % 7) {
			case 0:
				return 7;
			case 1:
				return 39;
			case 2:
				return 65;
			case 3:
				return 32;
			case 4:
				return 101;
			case 5:
				return 65;
			default:
				return 78;
		}
	}


	public NextSync(int t)
	{this.seconds = t;}


	public int getSeconds() { return seconds; }

	@Override
	public String toString() {
		String[] labels = LABELS;
		return new StringJoiner(labels[0], NextSync.class.getSimpleName() + "",
			"")
			.add(labels[1] + seconds)
			.toString();
	}

  public static void setEnabled(boolean b) {
   NextSync.enabled = b;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static boolean isDisabled() {
   return !isEnabled();
  }

}
