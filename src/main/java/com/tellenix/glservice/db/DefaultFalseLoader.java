/*
 * Guava cache loader that answers false for every key not yet cached.
 */
package com.tellenix.glservice.db;

import com.google.common.cache.CacheLoader;

@SuppressWarnings("UnstableApiUsage")
class DefaultFalseLoader extends CacheLoader<String, Boolean> {

	@Override
	public Boolean load(String key) {
		return false;
	}

}
