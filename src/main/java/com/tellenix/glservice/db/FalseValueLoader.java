/*
 * Cache loader that answers false for every key it is asked to load.
 */
package com.tellenix.glservice.db;

import com.google.common.cache.CacheLoader;

class FalseValueLoader extends CacheLoader<String,Boolean> {
    @Override
    public Boolean load(String s)  {
        return false;
    }
}
