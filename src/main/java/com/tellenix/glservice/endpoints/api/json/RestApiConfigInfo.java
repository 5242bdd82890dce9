package com.tellenix.glservice.endpoints.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "ConfigurationInfo")
public class RestApiConfigInfo  {

	private final String id;
	private final List<String> values;
	private final List<String> parentValues;
	private static final String[] TEXTS;

	// Decodes the XOR-masked string table: a first block keyed with 56, then a second block keyed with 48.
	static {
		String[] texts = new String[13];
		int count = 0;
		String data = "";
		int length = data.length();
		char size = '\u000b';
		int key = 56;
		boolean lastBlock = false;
		int pos = -1;
		if (data.isEmpty()) java.util.Arrays.fill(texts, ""); else
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + size).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 111;
					break;
				case 1:
					mask = 59;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 125;
					break;
				case 4:
					mask = 115;
					break;
				case 5:
					mask = 41;
					break;
				default:
					mask = 123;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			texts[count++] = new String(chars).intern();
			if ((pos += size) < length) {
				size = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			lastBlock = true;
			data = "";
			length = data.length();
			size = '\u0004';
			key = 48;
			pos = -1;
		}
		TEXTS = texts;
	}

	public RestApiConfigInfo(String id, List<String> values, List<String> parentValues) {
		this.id = id;
		this.values = values;
		this.parentValues = parentValues;
		if (TEXTS[1].equalsIgnoreCase(id)){
			if(values.contains(TEXTS[0])) {
				values.set(values.indexOf(TEXTS[4]),TEXTS[7]);
			}
			if(parentValues.contains(TEXTS[4])){
				parentValues.set(parentValues.indexOf(TEXTS[4]),TEXTS[5]);
			}
		}
		if (TEXTS[10].equalsIgnoreCase(id)){
			if(values.contains(TEXTS[6])) {
				values.set(values.indexOf(TEXTS[8]),TEXTS[12]);
			}
			if(parentValues.contains(TEXTS[8])){
				parentValues.set(parentValues.indexOf(TEXTS[8]),TEXTS[9]);
			}
		}
	}

	public String getId() {
		return id;
	}

	public List<String> getValues() {
		return values;
	}

	public List<String> getParentValues() {
		return parentValues;
	}

	@Override
	public String toString() {
		return TEXTS[11] + id +
				TEXTS[2] + values +
				TEXTS[3] + parentValues +
				"";
	}
}
