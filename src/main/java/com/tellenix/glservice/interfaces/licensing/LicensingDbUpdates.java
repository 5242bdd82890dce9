/*
 * Declares the write side of the licensing store for clients. Clients are dropped by host id: one
 * form takes a clock value and returns the dropped GlsClient, the other returns a boolean. A
 * client's usages are recomputed either returning a ClientReturnResult or with no result.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;

/**
 * Operations for committing changes to licensing state.
 */
public interface LicensingDbUpdates {
    GlsClient dropClient(GlsServerInstance server, GlsHostid client, byte[] clockValue) throws FlxException;
    boolean dropClientByHostId(GlsServerInstance server, GlsHostid hostId, boolean includeAll) throws FlxException;
    ClientReturnResult updateClientUsages(GlsServerInstance server, GlsClient client);
    void refreshClientUsages(GlsClient client, GlsServerInstance server);
}
