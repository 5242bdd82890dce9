/*
 * Supplies a new zero-valued LongAdder whenever the attempt cache misses a key, so each key starts
 * counting from zero.
 */
package com.tellenix.glservice.security;

import com.google.common.cache.CacheLoader;

import java.util.concurrent.atomic.LongAdder;

class AdderLoader extends CacheLoader<AttemptKey, LongAdder> {

    final AttemptTracker tracker;

    AdderLoader(AttemptTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public LongAdder load(AttemptKey key) {
    	return new LongAdder();
    }
}
