package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.jconfig.LocallyDeployedServiceConfigurationImpl;

import java.util.Optional;

/**
 * Values given at start (on the command line) that override a configured setting.
 */
public class ConfigOverrides implements ValueLookup {

	/**
	 * @param origin the instance the value is for, or null
	 * @param value the value given at start, or null when none is given
	 * @return the overriding value, empty when none is given
	 */
	@Override
	public <T> Optional<T> findValue(GlsServerInstance origin, T value) {
		return Optional.ofNullable(value);
	}

	/**
	 * @param origin the instance the value is for, or null
	 * @param value the value given at start, or null when none is given
	 * @param defaultValue the value when none is given
	 * @return the overriding value, else the default
	 */
	@Override
	public <T> Optional<T> findValueOrDefault(GlsServerInstance origin, T value, T defaultValue) {
		return Optional.ofNullable(value != null ? value : defaultValue);
	}

	/**
	 * The command line gives no value for a setting by name, so no named setting is overridden.
	 */
	@Override
	public Optional<String> findProperty(GlsServerInstance origin, String name) {
		return Optional.empty();
	}

	@Override
	public Optional<String> findPropertyOrDefault(GlsServerInstance origin, String name, String defaultValue) {
		return Optional.ofNullable(findProperty(origin, name).orElse(defaultValue));
	}

	/**
	 * @return whether the server was started with an override host id (-override-hostid)
	 */
	@Override
	public boolean isEnabled(GlsServerInstance origin) {
		return LocallyDeployedServiceConfigurationImpl.getCmdlineOptions().getOverrideHostId() != null;
	}
}
