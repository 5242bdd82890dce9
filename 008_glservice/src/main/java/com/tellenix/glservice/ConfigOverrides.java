package com.tellenix.glservice;

import java.util.Optional;

/**
 * Values given at start (on the command line) that override a configured setting.
 */
public class ConfigOverrides {

	/**
	 * @param name the setting the value overrides, or null
	 * @param value the value given at start, or null when none is given
	 * @return the overriding value, empty when none is given
	 */
	public <T> Optional<T> getOverride(String name, T value) {
		return Optional.ofNullable(value);
	}

	/**
	 * @param name the setting the value overrides, or null
	 * @param value the value given at start, or null when none is given
	 * @param defaultValue the value when none is given
	 * @return the overriding value, else the default
	 */
	public <T> Optional<T> getOverrideOrDefault(String name, T value, T defaultValue) {
		return Optional.ofNullable(value != null ? value : defaultValue);
	}
}
