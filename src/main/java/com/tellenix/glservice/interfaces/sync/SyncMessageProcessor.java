package com.tellenix.glservice.interfaces.sync;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;

/**
 * Declares the steps for handling an incoming sync. A signed property map becomes a sync message,
 * metered summaries and client sync records are processed, and the instance's last sync time and
 * maintenance end time are updated. The methods that update the instance return a
 * GlsServerInstance, and callers carry that returned object forward.
 */
public interface SyncMessageProcessor {
    void processMeteredSummary(GlsServerInstance instance, SyncMessageRecord syncMessage);

    SyncMessageRecord processPropertyMap(Record.PropertyMap message, Signer signer, SharedConstants.PropSigSource source) throws FlxException;

    /**
     * Returns a Timestamp and takes an overrideTime that is supplied alongside the record's own
     * data; failures are reported as FlxException.
     */
    Timestamp processClientSyncRecord(GlsServerInstance instance,
                                      ClientSync syncRecord,
                                      Timestamp overrideTime) throws FlxException;

    GlsServerInstance setLastSyncTime(GlsServerInstance instance,
                                      SharedConstants.PropSigSource source,
                                      Timestamp timestamp) throws FlxException;

    GlsServerInstance resetMaintenanceEndTime(GlsServerInstance instance);

    /**
     * Unlike processClientSyncRecord, this method declares no checked exception, so a caller can
     * use it without a try block.
     */
    Timestamp recoverClientsAndUsagesFromBackOffice(GlsServerInstance instance,
                                                    ClientSync syncRecord,
                                                    Timestamp since);
}
