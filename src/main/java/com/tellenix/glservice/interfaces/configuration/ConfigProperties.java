package com.tellenix.glservice.interfaces.configuration;

import java.util.List;
import java.util.Properties;

/**
 * The Class ConfigProperties.
 */
public abstract class ConfigProperties extends Properties {
	// shared three-slot array, created on class load when not yet set
	private static String[] values;  
	static {
		// This check is always true here, because the field has no initializer when the class
		// loads.
		if (getValues() == null) {
			setValues(new String[3]);
		}
	}
	
	/**
	 * Gets configuration properties.
	 *
	 * @return the option names
	 */
	public abstract List<String> getOptionNames();
	
	/**
	 * Get category name.
	 * @return the category name
	 */
	public abstract String getCategory();

	/**
	 * @param values the values to set
	 */
	public static void setValues(String[] values) {
		// Stores the caller's array as is and replaces it for every subclass.
		ConfigProperties.values = values;
	}

	/**
	 * @return the values
	 */
	public static String[] getValues() {
		// Hands out the shared array itself, so writes to it are visible to all callers.
		return values;
	}

}
