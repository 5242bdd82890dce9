package com.tellenix.glservice;

import com.tellenix.glservice.logging.LogLevel;
import com.tellenix.glservice.types.BindingPolicy;
import com.tellenix.glservice.types.DurationParser;
import com.tellenix.glservice.types.PdhPolicyType;
import com.tellenix.lm.SharedConstants;

import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * The settings the publisher gives the locally deployed server, read by name through typed
 * getters. An absent setting (or one read under no name) reads as null, 0 or false. Intervals are durations as
 * {@link DurationParser} reads them, in seconds.
 */
public class PublisherConfiguration {

	private final Properties settings;

	private final Scripts scripts = new Scripts();

	public PublisherConfiguration(Properties settings) {
		this.settings = settings;
	}

	public String getString(String name) {
		return name == null ? null : settings.getProperty(name);
	}

	public int getInt(String name) {
		String value = getString(name);
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	public boolean getBoolean(String name) {
		return Boolean.parseBoolean(getString(name));
	}

	public int getInterval(String name) {
		String value = getString(name);
		return value == null ? 0 : DurationParser.parseSeconds(value.trim());
	}

	public LogLevel getLogLevel(String name) {
		return LogLevel.fromName(getString(name), null);
	}

	public SharedConstants.ExpirationUnits getGranularity(String name) {
		String value = getString(name);
		return value == null ? null : SharedConstants.ExpirationUnits.valueOf(value.trim().toUpperCase(Locale.ROOT));
	}

	public PdhPolicyType getPdhPolicy(String name) {
		String value = getString(name);
		return value == null ? null : PdhPolicyType.valueOf(value.trim().toUpperCase(Locale.ROOT));
	}

	/**
	 * A duration is a grace interval; any other text names a {@link com.tellenix.glservice.types.BindingMode}.
	 */
	public BindingPolicy getBindingPolicy(String name) {
		String value = getString(name);
		if (value == null) {
			return null;
		}
		return DurationParser.isValid(value.trim()) ? new BindingPolicy(DurationParser.parseSeconds(value.trim()))
				: new BindingPolicy(value);
	}

	public UUID getUuid(String name) {
		String value = getString(name);
		return value == null ? null : UUID.fromString(value.trim());
	}

	/**
	 * No setting of this configuration holds the publisher identity; it is null.
	 */
	public byte[] getIdentity() {
		return null;
	}

	public Scripts getScripts() {
		return scripts;
	}

	/**
	 * The checkout scripts the publisher gives, each the setting under its name.
	 */
	public class Scripts {

		public String getNamedScript(String name) {
			return getString(name);
		}
	}
}
