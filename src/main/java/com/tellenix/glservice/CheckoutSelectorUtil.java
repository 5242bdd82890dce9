/*
 * Holds a selector map by reference and tests it against a feature's selectors. isIdentical, has
 * and matchAny compare values ignoring case, while matchAll needs exact entry equality. A nonzero
 * CheckoutGlsFeature.guardCode makes isIdentical and matchAny return after the first key.
 */
package com.tellenix.glservice;

import java.util.Map;
import java.util.Set;

public class CheckoutSelectorUtil {

	private Map<String, String> selectors;

	public Map<String, String> asMap() {
		return this.selectors;
	}

	public CheckoutSelectorUtil(Map<String, String> selectors) {
		this.selectors = selectors;
	}

	public boolean noTokens() {
		return this.selectors.size() == 0;
	}

	/**
	 * True when every feature key exists here with a value equal ignoring case; empty input gives
	 * true. Example: {os=Linux} against {os=linux, arch=x64} is true.
	 */
	public boolean isIdentical(Map<String, String> featureSelectors) {
		final int c = CheckoutGlsFeature.guardCode();
		Set<String> selectorsKeySet = featureSelectors.keySet();
		for (String s : selectorsKeySet) {
			boolean contained = this.selectors.containsKey(s);
			if (0 != c)
				return contained;
			if (!contained) {
				return false;
			}
			if (featureSelectors.get(s).equalsIgnoreCase(this.selectors.get(s)) == false)
				return false;
		}
		return true;
	}

	public boolean has(Object key, Object value) {
		String s = this.selectors.get((String) key);
		if ((null != s) && (s.equalsIgnoreCase((String) value))) {
			return true;
		}
		return false;
	}

	/**
	 * Every entry here must appear exactly in featureSelectors; an empty selector map never
	 * matches.
	 */
	public boolean matchAll(Map<String, String> featureSelectors) {
		if (selectors.size() > 0) {
			if (featureSelectors.entrySet().containsAll(selectors.entrySet()))
				return true;
		}
		return false;
	}

	/**
	 * True at the first shared key whose values match ignoring case; empty input gives false.
	 */
	public boolean matchAny(Map<String, String> featureSelectors) {
		final int c = CheckoutGlsFeature.guardCode();
		Set<String> selectorsKeySet = featureSelectors.keySet();
		for (String key : selectorsKeySet) {
			boolean contained = this.selectors.containsKey(key);
			if (0 != c)
				return contained;
			if (contained && (featureSelectors.get(key).equalsIgnoreCase(this.selectors.get(key)))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return this.selectors.toString();
	}
}
