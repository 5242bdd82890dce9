package com.tellenix.glservice.interfaces.configuration;

/**
 * Source of the configured whitelist, served by the {@link NameProvider}
 * implementations that read it from the configuration or the environment.
 */
public interface WhitelistSource {

	/**
	 * Gets the whitelist.
	 *
	 * @return the whitelist
	 */
	String getName();
}
