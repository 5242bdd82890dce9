package com.tellenix.glservice.interfaces.configuration;

/**
 * The Interface NameProvider.
 */
public interface NameProvider {
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	String getName();
}
