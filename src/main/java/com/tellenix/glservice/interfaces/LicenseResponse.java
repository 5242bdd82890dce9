/*
 * Named response carrying a CountRange and a list of GroupEntry items.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface LicenseResponse {

	public String getName();
	public CountRange getRange();
	public List<GroupEntry> getItems();
}
