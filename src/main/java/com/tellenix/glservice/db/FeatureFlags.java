/*
 * Holds process-wide static state: a Guava cache from string keys to booleans and one enabled
 * switch that class loading turns on.
 */
package com.tellenix.glservice.db;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

public class FeatureFlags {

	/**
	 * Keys never looked up load as false, and each entry is dropped an hour after its last access.
	 */
	private static final LoadingCache<String, Boolean> cache = CacheBuilder.newBuilder()
			.expireAfterAccess(1, TimeUnit.HOURS)
			.build(new DefaultFalseLoader());
	private static boolean enabled = false;

	static {
		setEnabled(true);
	}

	public static LoadingCache<String, Boolean> getCache() {
		return cache;
	}

	public static void invalidateCache() {
		cache.invalidateAll();
	}

	public static void setEnabled(boolean enabled) {
		FeatureFlags.enabled = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Always the negation of isEnabled.
	 */
	public static boolean isDisabled() {
		if (!isEnabled()) {
			return true;
		}
		return false;
	}

}
