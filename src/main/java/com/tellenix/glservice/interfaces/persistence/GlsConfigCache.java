package com.tellenix.glservice.interfaces.persistence;

/**
 * Cache of configuration data. clearCache drops everything, while scheduleStaleCacheCheck only
 * queues a check.
 */
public interface GlsConfigCache {

	/**
	 * Schedules a check for stale cache entries.
	 */
	public void scheduleStaleCacheCheck();

	/**
	 * Invalidates the entire configuration cache.
	 */
	public void clearCache();
}
