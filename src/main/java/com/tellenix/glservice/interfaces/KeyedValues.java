/*
 * Maps one string key to a list of string values.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface KeyedValues {
	public String getKey();
	public List<String> getValues();
}
