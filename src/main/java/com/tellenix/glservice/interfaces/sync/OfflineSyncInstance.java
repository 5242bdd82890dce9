/*
 * Declares the two sides of an offline sync exchange for a server instance: producing a sync
 * message, optionally forced, and acknowledging a returned property-map message together with its
 * status list.
 */
package com.tellenix.glservice.interfaces.sync;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.StatusList;
import com.tellenix.lm.binary.SyncMessageRecord;

public interface OfflineSyncInstance {
    SyncMessageRecord generateSyncMessage(GlsServerInstance instance, boolean force) throws Exception;
    /**
     * Both methods may throw any checked exception, so callers must handle Exception in general,
     * not only FlxException.
     */
    void acknowledgeSync(GlsServerInstance instance, Record.PropertyMap message, StatusList status) throws Exception;
}
