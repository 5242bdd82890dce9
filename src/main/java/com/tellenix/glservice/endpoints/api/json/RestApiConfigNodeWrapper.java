package com.tellenix.glservice.endpoints.api.json;

import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.resources.Resources;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Locale;

/**
 * What the JSON views of a configuration group and of a configuration item have in common: the
 * node's id and its name and description in the caller's locale. Subclasses also use the config
 * set and the roles that may edit and see the settings.
 */
public abstract class RestApiConfigNodeWrapper {
	protected final ConfigSet configSet;
	protected final String editRole;
	protected final String displayRole;
	protected final Locale locale;
	private final ConfigService.ConfigNode node;

	protected RestApiConfigNodeWrapper(ConfigSet configSet, ConfigService.ConfigNode node, String editRole, String displayRole, Locale locale) {
		this.configSet = configSet;
		this.node = node;
		this.editRole = editRole;
		this.displayRole = displayRole;
		this.locale = locale;
	}

	@Schema(title = "id", description = "Identifier", required = true)
	public String getId() {
		return node.getId();
	}

	@Schema(title = "name", description = "Locale-aware name")
	public String getName() {
		return Resources.getString(node.getName(), locale);
	}

	@Schema(title = "description", description = "Locale-aware description")
	public String getDescription() {
		return Resources.getString(node.getDescription(), locale);
	}
}
