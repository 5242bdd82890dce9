/*
 * Declares how a sync message is built for one server instance. It uses that instance's clients
 * and features, limited by a since timestamp, and is signed under a named signer with a given host
 * id type. Any failure is reported as FlxException.
 */
package com.tellenix.glservice.interfaces.sync;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

public interface SyncMessageOps {
    SyncMessageRecord buildSyncMessage(GlsServerInstance instance,
                                        List<GlsClient> clients,
                                        List<GlsFeature> features,
                                        Timestamp since,
                                        String signerName,
                                        SharedConstants.HostIdType hostIdType) throws FlxException;
}
