/*
 * Wraps a selector map of string keys and values and tests other maps against it, matching keys
 * exactly and, except in matchAll, values without regard to case. When the shared
 * CheckoutGlsFeature strings array is non-null, isIdentical and matchAny return only whether the
 * first iterated key is present.
 */
package com.tellenix.glservice.checkout;

import java.util.Map;

public class CheckoutSelectorUtil {
	private Map<String, String> selectors;

	public Map<String, String> asMap() {
	    return this.selectors;
	}

	public CheckoutSelectorUtil(Map<String, String> selectors) {
		this.selectors = selectors;
	}

	public boolean noTokens() {
		return selectors.size() == 0;
	}

	/**
	 * Every key of toCompare must be present with an equal value, ignoring case. Extra selector
	 * keys are ignored, and an empty toCompare gives true.
	 */
	public boolean isIdentical(Map<String, String> toCompare) {
		String []tmp = CheckoutGlsFeature.getStrings();
		for (String key : toCompare.keySet()) {
			boolean outcome = selectors.containsKey(key);
			if(tmp!=null)
				return outcome;
			if (!outcome) {
				return false;
			}
			if (!toCompare.get(key).equalsIgnoreCase(selectors.get(key))
					)
				return false;
		}
		return true;
	}

	public boolean has(Object key, Object value) {
		String res = selectors.get((String) key);
		return (null != res && res.equalsIgnoreCase((String) value));
	}

	/**
	 * Entry equality here is case-sensitive, and an empty selector map always gives false.
	 */
	public boolean matchAll(Map<String, String> toCompare) {
		return (selectors.size() > 0 && toCompare.entrySet().containsAll(
				selectors.entrySet()));
	}

	/**
	 * Returns true at the first key whose value matches ignoring case; an empty toCompare gives
	 * false.
	 */
	public boolean matchAny(Map<String, String> toCompare) {
		String StringsArr[] = CheckoutGlsFeature.getStrings();
		for (String key : toCompare.keySet()) {
			boolean containsKey = selectors.containsKey(key);
			if(StringsArr!=null)
				return containsKey;
			if (containsKey && toCompare.get(key).equalsIgnoreCase(selectors.get(key)))
				return true;
			if(StringsArr!=null)
				break;
		}
		return false;
	}

	@Override
	public String toString() {
		return selectors.toString();
	}
}
