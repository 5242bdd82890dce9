/*
 * Named request carrying a CountRange and a list of FeatureEntry items.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface LicenseRequest {

	public String getName();
	public CountRange getRange();
	public List<FeatureEntry> getEntries();
}
