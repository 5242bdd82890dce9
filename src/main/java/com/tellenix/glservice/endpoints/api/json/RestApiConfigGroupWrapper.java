package com.tellenix.glservice.endpoints.api.json;

import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.glservice.logging.FlowGuard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.util.StringUtils;

@Schema(name = "ConfigurationGroup")
public class RestApiConfigGroupWrapper extends RestApiConfigNodeWrapper {
	private final ConfigService.ConfigGroup group;
	private static final String[] TEXTS;

	// Decodes the XOR-masked string table: a first block keyed with 28, then a second block keyed with 23.
	static {
		String[] texts = new String[5];
		int count = 0;
		String data = "";
		int length = data.length();
		char size = '\u0007';
		int key = 28;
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
					mask = 26;
					break;
				case 1:
					mask = 86;
					break;
				case 2:
					mask = 53;
					break;
				case 3:
					mask = 68;
					break;
				case 4:
					mask = 69;
					break;
				case 5:
					mask = 7;
					break;
				default:
					mask = 117;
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
			key = 23;
			pos = -1;
		}
		TEXTS = texts;
	}

	public RestApiConfigGroupWrapper(ConfigSet configSet, ConfigService.ConfigGroup group, String editRole,
			String displayRole, Locale locale) {
		super(configSet, group, editRole, displayRole, locale);
		this.group = group;
	}

	public int getOrder() {
		return group.getOrder();
	}

	public List<RestApiConfigItemWrapper> getItems() {
		List<RestApiConfigItemWrapper> itemWrappers = new ArrayList<>();
		FlowGuard guard = FlowGuard.current();
		for (ConfigService.ConfigItem item : group.getItems()) {
			// a set flow guard stops the collection early
			if (guard != null) {
				return itemWrappers;
			}
			itemWrappers.add(new RestApiConfigItemWrapper(configSet, item, editRole, displayRole, locale));
			if (guard != null) {
				break;
			}
		}
		return itemWrappers;
	}

	@Override
	public String toString() {
		List<RestApiConfigItemSummary> summaries = new ArrayList<>();
		FlowGuard guard = FlowGuard.current();
		for (ConfigService.ConfigItem item : group.getItems()) {
			summaries.add(new RestApiConfigItemSummary(item));
			if (guard != null) {
				break;
			}
		}
		return TEXTS[3] + group.getId() +
				TEXTS[4] + group.getName() +
				TEXTS[0] + group.getDescription() +
				TEXTS[2] + StringUtils.collectionToCommaDelimitedString(summaries) +
				TEXTS[1];
	}
}
