package com.tellenix.glservice.binarybuilders;

import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

public interface SyncMessageBuilder {

    SyncMessageBuilder withHostIdType(HostIdType idType);

    SyncMessageBuilder withHostIds(List<HostId> hostIds);

    SyncMessageBuilder withMessage(String message);

    SyncMessageBuilder withTimestamp(Timestamp creationTimestamp);

    SyncMessageBuilder withAcknowledged(boolean acknowledged);

    SyncMessageBuilder withData(byte[] binaryData);

    SyncMessageBuilder withCount(int count);

    SyncMessageRecord buildSyncMessage();

    SyncMessageBuilder withSecondaryHostIdType(HostIdType idType);

    SyncMessageBuilder withReason(String reason);

    SyncMessageBuilder withExpiry(Timestamp expiry);

    SyncMessageBuilder withStatus(int status);

    SyncMessageBuilder withDetail(String detail);

    SyncMessageBuilder withNextSync(Timestamp nextSync);

    SyncMessageBuilder withRetryCount(int retryCount);
}
