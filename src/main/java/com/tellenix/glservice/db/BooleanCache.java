/*
 * Shares one static string-to-Boolean cache in which any key not yet stored loads as false.
 */
package com.tellenix.glservice.db;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

public class BooleanCache {

    public static LoadingCache<String,Boolean> getCache() {
        return cache;
    }

    public static void invalidateCache(){
        cache.invalidateAll();
    }


    /**
     * Entries expire one hour after their last access.
     */
    private final static LoadingCache<String, Boolean> cache =
        CacheBuilder.newBuilder()
            .expireAfterAccess(1,TimeUnit.HOURS)
            .build(new FalseValueLoader());
}
