package com.tellenix.glservice.endpoints.api.json;

import com.tellenix.lm.bs.service.ConfigService;

/** A configuration item as it is listed in a group's log text: its id. */
public class RestApiConfigItemSummary {
	private final ConfigService.ConfigItem item;

	public RestApiConfigItemSummary(ConfigService.ConfigItem item) {
		this.item = item;
	}

	@Override
	public String toString() {
		return item.getId();
	}
}
