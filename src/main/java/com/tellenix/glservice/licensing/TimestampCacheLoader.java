package com.tellenix.glservice.licensing;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;
import com.google.common.cache.CacheLoader;

/**
 * Loads the expiry timestamp of a server instance that has not run client expiry yet: the start
 * of time.
 */
class TimestampCacheLoader extends CacheLoader<String, Timestamp> {

    @Override
    public Timestamp load(String serverInstanceId) {
        return new Timestamp(0L, SharedConstants.PropTimeUnits.MILLISECONDS);
    }
}
