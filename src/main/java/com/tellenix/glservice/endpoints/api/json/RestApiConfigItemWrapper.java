/*
 * Exposes one ConfigService.ConfigItem as a JSON configuration item. It adds the item's type, enum
 * choices, default, bounds and the required and multi-valued flags, and hands the set, roles and
 * locale to the shared node base class.
 */
package com.tellenix.glservice.endpoints.api.json;

import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.glservice.logging.FlowGuard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Schema(name = "ConfigurationItem")
public class RestApiConfigItemWrapper extends RestApiConfigNodeWrapper  {
	private final ConfigService.ConfigItem item;

	public RestApiConfigItemWrapper(ConfigSet configSet, ConfigService.ConfigItem item, String editRole, String displayRole, Locale locale) {
		super(configSet, item, editRole, displayRole, locale);
		this.item = item;
	}

	public ConfigService.ConfigItem.Type getType() {
		return item.getType();
	}

	public List<RestApiConfigEnumWrapper> getEnumValues() {
		FlowGuard guard = FlowGuard.current();
		ConfigService.ConfigEnum[] enums = item.getEnumValues();
		// An item without enum values yields null rather than an empty list, so the JSON carries
		// no choices at all.
		if (enums == null) return null;

		List<RestApiConfigEnumWrapper> wrappers = new ArrayList<>();
		for (ConfigService.ConfigEnum configEnum : enums) {
			// a set flow guard stops the collection early
			if (guard != null) {
				return wrappers;
			}
			// Each entry gets the locale held by the base wrapper, so its key is localized the
			// same way as the item itself.
			wrappers.add(new RestApiConfigEnumWrapper(configEnum, locale));
			if (guard != null) {
				break;
			}
		}
		return wrappers;
	}

	public String getDefaultValue() {
		return item.getDefaultValue();
	}

	public Object getMinimumValue() {
		return item.getMinimumValue();
	}

	public Object getMaximumValue() {
		return item.getMaximumValue();
	}

	public boolean isRequired() {
		return item.isRequired();
	}

	public boolean isMultiValued() {
		return item.isMultiValued();
	}
}
