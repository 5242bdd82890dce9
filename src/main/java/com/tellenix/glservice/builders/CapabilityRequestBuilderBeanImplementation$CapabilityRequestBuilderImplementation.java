/*
 * Fluent builder that fills one capability request record, created from a signer, vendor and last
 * update time, and then hands out that record or its serialized bytes. Each with-method writes
 * into the record and returns the same builder, so calls chain. Several overloads take ids from
 * host ids or server instances and set the id type along with the value.
 */
package com.tellenix.glservice.builders;

import com.tellenix.glservice.binarybuilders.CapabilityRequestBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.signer.Signer;

import java.util.List;

public class CapabilityRequestBuilderBeanImplementation$CapabilityRequestBuilderImplementation implements CapabilityRequestBuilder {

    /**
     * The single record that every with-method writes into. getRecord exposes this same instance,
     * so changes made after it is fetched still reach it.
     */
    private final CapabilityRequestRecord record;

    public CapabilityRequestBuilderBeanImplementation$CapabilityRequestBuilderImplementation(Signer signer, String vendor, long lastUpdateTime) {
        record = new CapabilityRequestRecord(signer, vendor, lastUpdateTime);
    }

    @Override
    public CapabilityRequestBuilder withAcquisitionId(String acquisitionId) {
        record.setAcquisitionId(acquisitionId);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withBorrowInterval(int borrowInterval) {
        record.setBorrowInterval(borrowInterval);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withCorrelationId(String correlationId) {
        record.setCorrelationId(correlationId);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withDesiredFeatures(FeatureInfo[] desiredFeatures) {
        this.record.setDesiredFeatures(desiredFeatures);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withDesiredFeatures(List<FeatureInfo> desiredFeatures) {
        // Passing a zero-length array makes toArray allocate a new array of the list's size. A
        // null list throws NullPointerException here.
        FeatureInfo[] arr = desiredFeatures.toArray(new FeatureInfo[]{});
        this.record.setDesiredFeatures(arr);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withDesiredFeature(FeatureInfo desiredFeature) {
        // Wraps the one feature in a single-element array, so it goes through the same setter as
        // the array and list overloads.
        FeatureInfo[] features = {desiredFeature};
        this.record.setDesiredFeatures(features);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withResponseForced(boolean responseForced) {
        // Only true is passed to the record. False leaves whatever the record already holds, so
        // this builder cannot clear a forced response.
        if (responseForced) {
            this.record.setResponseForced(true);
        }
        return this;
    }

    @Override
    public CapabilityRequestBuilder withIncremental(boolean incremental) {
        record.setIncremental(incremental);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withHostName(String hostName) {
        record.setHostName(hostName);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withHostType(String hostType) {
        record.setHostType(hostType);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withHostUuid(byte[] hostUuid) {
        boolean flag = FeatureBuilderBeanImplementation.isInitialized();
        // A null uuid marks the record as needing one. When isInitialized returned false the
        // method stops there; otherwise it goes on and also passes the null to setHostUUID.
        if (hostUuid == null) {
            record.setNeedUUID();
            if (!flag) {
                return this;
            }
        }

        record.setHostUUID(hostUuid);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withIdentityName(String identityName) {
        record.setIdentityName(identityName);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withIdentityName(GlsServerInstance sourceServerInstance) {
        // Dereferences both the instance and its identity, so a null at either level throws
        // NullPointerException.
        record.setIdentityName(sourceServerInstance.getIdentity().getIdentityName());
        return this;
    }

    @Override
    public CapabilityRequestBuilder withMachineType(SharedConstants.MachineType machineType) {
        record.setMachineType(machineType);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withRequestOperation(SharedConstants.RequestOperation op) {
        record.setRequestOperation(op);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withRequestorId(String requestorId) {
        record.setRequestorId(requestorId);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withServer(boolean server) {
        record.setServer(server);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withSourceId(GlsServerInstance serverInstance) {
        // Server instance ids are tagged with the string host-id type.
        record.setSourceId(serverInstance.getServerInstanceId());
        record.setSourceIdType(SharedConstants.HostIdType.STRING);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withSourceId(HostId sourceId) {
        // Copies both the value and the type from the host id, so the record's source type follows
        // the caller's id.
        record.setSourceId(sourceId.getValue());
        record.setSourceIdType(sourceId.getType());
        return this;
    }

    @Override
    public CapabilityRequestBuilder withSourceHostIds(List<HostId> sourceHostIds) {
        record.setSourceHostIds(sourceHostIds);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withSourceId(String sourceServerId) {
        // Unlike the other source-id overloads, this sets only the value and leaves the id type as
        // it was.
        record.setSourceId(sourceServerId);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withTargetId(String targetServerId) {
        record.setTargetId(targetServerId);
        // Like the server-instance overload, a plain string target id gets the string host-id
        // type.
        record.setTargetIdType(SharedConstants.HostIdType.STRING);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withTargetId(HostId targetHostId) {
        // Copies both the value and the type from the host id, so the record's target type follows
        // the caller's id.
        record.setTargetId(targetHostId.getValue());
        record.setTargetIdType(targetHostId.getType());
        return this;
    }

    @Override
    public CapabilityRequestBuilder withTargetId(GlsServerInstance serverInstance) {
        record.setTargetId(serverInstance.getServerInstanceId());
        record.setTargetIdType(SharedConstants.HostIdType.STRING);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withTrusted(boolean trusted) {
        record.setTrusted(trusted);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withVendorDictionary(Dictionary dict) {
        record.setVendorDictionary(dict);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withBackupServerId(HostId backupServerId) {
        // A null backup id is ignored rather than passed on.
        if (backupServerId != null) {
            record.setBackupServerId(backupServerId);
        }
        return this;
    }

    @Override
    public CapabilityRequestBuilder withFeatureSelectorDictionary(Dictionary featureSelectorDictionary) {
        this.record.setFeatureSelectorDictionary(featureSelectorDictionary);
        return this;
    }

    @Override
    public CapabilityRequestBuilder withRequestAll(boolean isRequestAll) {
        this.record.setRequestAll(isRequestAll);
        return this;
    }

    @Override
    public CapabilityRequestRecord getRecord() {
        return this.record;
    }

    @Override
    public byte[] getBytes() throws FlxException {
        // Serialization is done by the record, and any FlxException it raises reaches the caller
        // unchanged.
        return record.getBytes();
    }
}
