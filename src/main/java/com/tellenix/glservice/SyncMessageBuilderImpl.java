/*
 * Fluent builder for one SyncMessageRecord. The constructor marks the record as online and, when a
 * signer is given, sets the server as the signature source. Every setter then writes one field and
 * returns this, and build returns the same record without copying it. setHostUUID reads the static
 * array of SyncMessageBuilderFactoryImpl to decide what a null UUID does.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.binarybuilders.SyncMessageBuilder;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;

import java.util.List;

/**
 * Implementation of {@link SyncMessageBuilder}.
 */
class SyncMessageBuilderImpl implements SyncMessageBuilder {
	private final SyncMessageRecord record;
	
	public SyncMessageBuilderImpl(Signer signer, String vendor) {
		record = new SyncMessageRecord(signer, vendor);
		record.setOffline(false);
        // With a null signer the signature source keeps the record's own default.
        if (signer != null) {
            record.setSignatureSource(PropSigSource.SERVER);
        }
	}
	
	@Override
	public SyncMessageBuilder setIdentityName(String val) {
		record.setIdentityName(val);
		return this;
	}

	@Override
	public SyncMessageBuilder setBorrowInterval(int val) {
		record.setBorrowInterval(val);
		return this;
	}

	@Override
	public SyncMessageBuilder setDeletedCount(int val) {
		record.setDeletedCount(val);
		return this;
	}

	@Override
	public SyncMessageBuilder setDeletedEndTime(Timestamp val) {
		record.setDeletedEndTime(val);
		return this;
	}
	@Override
	public SyncMessageBuilder setLastSyncTime(Timestamp val) {
		record.setLastSyncTime(val);
		return this;
	}

	@Override
	public SyncMessageBuilder setDeletedEndTime2(Timestamp val) {
		// Writes the same deleted-end-time field as setDeletedEndTime, so whichever of the two is
		// called last wins.
		record.setDeletedEndTime(val);
		return this;
	}

	@Override
	public SyncMessageBuilder setRenewInterval(int val) {
		record.setRenewInterval(val);
		return this;
	}

	@Override
	public SyncMessageBuilder setSourceHostIds(List<HostId> val) {
		record.setSourceHostIds(val);
		return this;
	}

	@Override
	public SyncMessageBuilder setSourceId(String val) {
		record.setSourceId(val);
		return this;
	}

	@Override
	public SyncMessageBuilder setSourceIdType(HostIdType val) {
		record.setSourceIdType(val);
		return this;
	}

	@Override
	public SyncMessageBuilder setTargetId(String val) {
		record.setTargetId(val);
		return this;
	}

	@Override
	public SyncMessageBuilder setTargetIdType(HostIdType val) {
		record.setTargetIdType(val);
		return this;
	}

    @Override
    public SyncMessageBuilder setServer(boolean val) {
        record.setServer(val);
        return this;
    }

	@Override
    public SyncMessageBuilder setHostUUID(byte[] hostUUID) {
	    // A null UUID flags the record as needing one. While the factory's shared array is
	    // non-null the call stops there; otherwise the null is still passed to setHostUUID. A
	    // non-null UUID is stored directly.
	    String[] mr = SyncMessageBuilderFactoryImpl.getState();
	    if (hostUUID == null) {
	        record.setNeedUUID();
	        if (mr != null) {
                return this;
            }
        }
        record.setHostUUID(hostUUID);
        return this;
    }

	@Override
	public SyncMessageRecord build() {
		return record;
	}

}
