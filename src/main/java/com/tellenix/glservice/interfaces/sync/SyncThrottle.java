/*
 * Declares per-key throttling of sync (setting, clearing, resetting and querying a throttle) plus
 * handling a sync error record for a server id.
 */
package com.tellenix.glservice.interfaces.sync;

import com.tellenix.lm.binary.ErrorRecord;

public interface SyncThrottle {
    void clearThrottle(String key);
    boolean isThrottled(String key);
    boolean canSync(String key);
    void throttle(String key);
    void reset(String key);
    void handleError(String serverId, ErrorRecord syncError);
}
