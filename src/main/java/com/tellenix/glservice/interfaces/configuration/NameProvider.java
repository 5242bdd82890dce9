package com.tellenix.glservice.interfaces.configuration;

/**
 * The Interface NameProvider.
 */
public interface NameProvider extends WhitelistSource {
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	String getName();
}
