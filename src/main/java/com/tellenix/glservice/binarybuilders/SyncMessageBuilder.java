/*
 * Declares a chained builder for sync message records. It sets source and target ids with their
 * types, identity, last sync time, server flag, host UUID, intervals and deleted-record markers.
 * build returns the record and declares no checked exception.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

public interface SyncMessageBuilder {

    SyncMessageBuilder setSourceIdType(HostIdType val);

    SyncMessageBuilder setSourceHostIds(List<HostId> val);

    SyncMessageBuilder setIdentityName(String val);

    SyncMessageBuilder setLastSyncTime(Timestamp val);

    SyncMessageBuilder setServer(boolean val);

    SyncMessageBuilder setHostUUID(byte[] hostUUID);

    SyncMessageBuilder setBorrowInterval(int val);

    /**
     * Declared among the setters, but it ends the chain by returning the record rather than the
     * builder.
     */
    SyncMessageRecord build();

    SyncMessageBuilder setTargetIdType(HostIdType val);

    SyncMessageBuilder setSourceId(String val);

    /**
     * There are two deleted end time setters, this one and setDeletedEndTime2, alongside
     * setDeletedCount.
     */
    SyncMessageBuilder setDeletedEndTime(Timestamp val);

    SyncMessageBuilder setDeletedCount(int val);

    SyncMessageBuilder setTargetId(String val);

    SyncMessageBuilder setDeletedEndTime2(Timestamp val);

    SyncMessageBuilder setRenewInterval(int val);
}
