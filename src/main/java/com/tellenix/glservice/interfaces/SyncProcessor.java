package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;

/**
 * Sync processing interface.
 *
 */
public interface SyncProcessor {

    /** Process metered summary records, if any. */
    void processMeteredSummary(GlsServerInstance serverInstance, SyncMessageRecord record);

    /** Create a sync message from the property map. */
    SyncMessageRecord processPropertyMap(Record.PropertyMap map, Signer signer, SharedConstants.PropSigSource sourceId)
            throws FlxException;

    /** Process the client sync record and return a timestamp. */
    Timestamp processClientSyncRecord(GlsServerInstance serverInstance, ClientSync cs, Timestamp asOfTime)
            throws FlxException;

    /**
     * Set the last sync time.
     *
     * @param serverInstance current server instance
     * @param propertyId property source
     * @param timestamp sync time
     */
    GlsServerInstance setLastSyncTime(GlsServerInstance serverInstance, SharedConstants.PropSigSource propertyId,
            Timestamp timestamp) throws FlxException;

    /**
     * Reset the maintenance end time of the server.
     *
     * @param serverInstance current server instance
     */
    GlsServerInstance resetMaintenanceEndTime(GlsServerInstance serverInstance);

    /**
     * Recover clients and usages from the back office.
     *
     * @param si Target service instance.
     * @param cs client sync record
     * @param asOfTime Request time
     * @return timestamp
     */
    Timestamp recoverClientsAndUsagesFromBackOffice(GlsServerInstance si, ClientSync cs, Timestamp asOfTime);
}
