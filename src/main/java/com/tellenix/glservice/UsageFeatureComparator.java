/*
 * Orders usage entries by their feature's name, then by version using Feature.compareVersions,
 * then by expiry, with a null expiry sorting before any date.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.lm.binary.Feature;

import java.util.Comparator;

/**
 * Comparator for sorting usage entries
 * Compare feature name, then version, then expiration date
 * Entries without an expiration date sort first
 * 
 */
public class UsageFeatureComparator implements Comparator<GlsUsage>
{
	/**
	 * Compare usage by feature name, feature version and expiration date
	 * @param o1 first usage
	 * @param o2 usage to compare
	 *
	 * @return value indicating comparison results
	 */
	@Override
	public int compare(GlsUsage o1, GlsUsage o2)
	{
		GlsFeature usageFeature1 = o1.getFeature();
		GlsFeature usageFeature2 = o2.getFeature();
		// Names are compared with String.compareTo, so the ordering is case-sensitive.
		int result = usageFeature1.getFeatureName().compareTo(usageFeature2.getFeatureName());
		if(result == 0) {
			result = Feature.compareVersions(usageFeature1.getFeatureVersion(), usageFeature2.getFeatureVersion());
			if(result == 0) {
				// A null expiry counts as earliest: null against a date gives -1, a date against
				// null gives 1, and two nulls are equal. Entries without an expiry therefore lead
				// their name and version group.
				if(null == usageFeature1.getExpiry()) {
					result = (null == usageFeature2.getExpiry()) ? 0 : -1;
				}
				else if(null == usageFeature2.getExpiry()) {
					result = 1;
				}
				else {
					result = usageFeature1.getExpiry().compareTo(usageFeature2.getExpiry());
				}
			}
		}
		return result;
	}
	
}
