/*
 * Static helpers that compare feature infos and lists of them, plus a static slot for an array of
 * host-id keys that callers set and read directly.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.conversions.HostIdKeys;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.List;

public class FeatureInfos {

	private static HostIdKeys[] cache;
	static {
		// At class load the cache is replaced with a one-slot array, but only if a cache is
		// already present.
		if (getCache() != null) {
			setCache(new HostIdKeys[1]);
		}
	}

	public static boolean featureInfoEquals(FeatureInfo fi1, FeatureInfo fi2) {
		// Returns false when either side is null, including when both are null.
		if (fi1 != null && fi2 != null) {
			return fi1.equals(fi2);
		} else {
			return false;
		}
	}
	public static boolean listsEqual(List<FeatureInfo> finfos1, List<FeatureInfo> finfos2) {
		// Delegates to List.equals, which compares the elements in order; a null first list throws
		// NullPointerException.
		return finfos1.equals(finfos2);
	}

	public static void setCache(HostIdKeys[] cache) {
		FeatureInfos.cache = cache;
	}

	public static HostIdKeys[] getCache() {
		return cache;
	}
}
