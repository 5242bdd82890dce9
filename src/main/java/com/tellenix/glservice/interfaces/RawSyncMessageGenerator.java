/*
 * Produces a sync message for a server instance as raw bytes, optionally including live usages.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

public interface RawSyncMessageGenerator {
    byte[] generateSyncMessage(GlsServerInstance serverInstance, boolean includeLiveUsages) throws Exception;
}
