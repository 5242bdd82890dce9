/*
 * Groups a list of KeyedValues items under a single Identity.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface ItemCollection {
	
	public Identity getIdentity();
	public List<KeyedValues> getItems();
}
