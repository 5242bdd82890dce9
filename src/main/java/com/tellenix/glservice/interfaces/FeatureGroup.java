/*
 * Named group that holds a list of GroupEntry items.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface FeatureGroup {
	
	public String getName();
	public List<GroupEntry> getItems();
}
