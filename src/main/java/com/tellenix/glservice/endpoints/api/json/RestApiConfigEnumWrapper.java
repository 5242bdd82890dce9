/*
 * Adapts one ConfigService.ConfigEnum entry for JSON output, passing its raw enum value and hidden
 * flag straight through and turning its key into text for the locale given at construction.
 */
package com.tellenix.glservice.endpoints.api.json;

import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.resources.Resources;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Locale;

@Schema(name = "ConfigurationEnumValue")
public class RestApiConfigEnumWrapper {
	private final ConfigService.ConfigEnum enumValue;
	private final Locale locale;

	public RestApiConfigEnumWrapper(ConfigService.ConfigEnum enumValue, Locale locale) {
		this.enumValue = enumValue;
		this.locale = locale;
	}

	@Schema(title = "value", description = "Enum value", implementation = Enum.class, required = true)
	public Enum<?> getValue() {
		return enumValue.getValue();
	}

	@Schema(title = "key", description = "Locale-aware enum string", required = true)
	public String getKey() {
		// The key is looked up as a resource name in the stored locale on every call, so the same
		// entry can read differently for each caller's locale.
		return Resources.getString(enumValue.getKey(), locale);
	}

	@Schema(title = "hidden", description = "Is property hidden?", required = true)
	public boolean isHidden() {
		return enumValue.isHidden();
	}
}
