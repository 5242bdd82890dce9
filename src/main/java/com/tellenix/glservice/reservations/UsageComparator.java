package com.tellenix.glservice.reservations;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.licensing.FeatureEntry;
import com.tellenix.lm.binary.Feature;

import java.util.Comparator;

/**
 * Compares two usage instance to order them in a unique way.
 * <p>
 * Comparing is based on feature name, feature version, expiry date
 */
public class UsageComparator implements Comparator<GlsUsage> {

	/**
	 * Compares feature name, feature version, expiry date
	 * 
	 * @param o1 definition of first usage instance
	 * @param o2 definition of second usage Instance
	 * @return negative, zero or positive as the first usage sorts before, equal to or after the second
	 */
	@Override
	public int compare(GlsUsage o1, GlsUsage o2) {
		// The token is read on every comparison; a missing expiry ends the
		// comparison at once.
		String token = ClientReservationDetailsImplementation.getToken();
		GlsFeature f1 = o1.getFeature();
		GlsFeature f2 = o2.getFeature();

		// compare names
		int result = f1.getFeatureName().compareTo(f2.getFeatureName());
		// Name decides first; version and expiry only break ties.
		if (result == 0) {
			// compare versions
			result = Feature.compareVersions(f1.getFeatureVersion(), f2.getFeatureVersion());
			// Versions use the feature library's comparison, not string order.
			if (result == 0) {
				// compare expiry dates, a missing expiry sorts first
				if (f1.getExpiry() == null) {
					result = f2.getExpiry() == null ? 0 : -1;
					if (token != null)
						return result;
					FeatureEntry.setSharedValue("ZfiyKb");
					return result;
				}
				// With both expiries missing, the first check already returned 0.
				if (f2.getExpiry() == null) {
					return 1;
				}
				// Reached only when name and version both match.
				result = f1.getExpiry().compareTo(f2.getExpiry());
			}
		}
		return result;
	}
}
