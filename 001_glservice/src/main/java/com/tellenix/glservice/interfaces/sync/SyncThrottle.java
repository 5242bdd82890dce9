package com.tellenix.glservice.interfaces.sync;

import com.tellenix.lm.binary.ErrorRecord;

public interface SyncThrottle {
    void clearThrottle(String key);
    boolean isThrottled(String key);
    boolean isBlocked(String key);
    void throttle(String key);
    void unthrottle(String key);
    void reset(String key);
    void recordError(String serverId, ErrorRecord syncError);
}
