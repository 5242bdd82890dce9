/*
 * Declares a fluent builder for capability request records. Each with-method returns the builder,
 * so settings can be chained in one expression. The result is then taken out in one of two forms:
 * getRecord returns the record object, and getBytes returns its binary form. Only getBytes
 * declares FlxException. Many settings have overloads, so a caller can pass whichever form it
 * already holds, such as a string, a HostId or a GlsServerInstance.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.MachineType;
import com.tellenix.lm.SharedConstants.RequestOperation;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.HostId;

import java.util.List;

public interface CapabilityRequestBuilder {


    CapabilityRequestBuilder withAcquisitionId(String acquisitionId);

    CapabilityRequestBuilder withBorrowInterval(int borrowInterval);

    CapabilityRequestBuilder withCorrelationId(String correlationId);

    /**
     * Desired features can be supplied as an array, a list or a single FeatureInfo through the
     * three overloads that follow.
     */
    CapabilityRequestBuilder withDesiredFeatures(FeatureInfo[] desiredFeatures);

    CapabilityRequestBuilder withDesiredFeatures(List<FeatureInfo> desiredFeatures);

    CapabilityRequestBuilder withDesiredFeature(FeatureInfo desiredFeature);

    CapabilityRequestBuilder withResponseForced(boolean responseForced);

    CapabilityRequestBuilder withIncremental(boolean incremental);

    CapabilityRequestBuilder withHostName(String hostName);

    CapabilityRequestBuilder withHostType(String hostType);

    CapabilityRequestBuilder withHostUuid(byte[] hostUuid);

    CapabilityRequestBuilder withIdentityName(String identityName);

    /**
     * The identity name can be given directly as a string or taken from a server instance.
     */
    CapabilityRequestBuilder withIdentityName(GlsServerInstance sourceServerInstance);

    CapabilityRequestBuilder withMachineType(MachineType machineType);

    CapabilityRequestBuilder withRequestOperation(RequestOperation op);

    CapabilityRequestBuilder withRequestAll(boolean isRequestAll);

    CapabilityRequestBuilder withRequestorId(String requestorId);

    CapabilityRequestBuilder withServer(boolean server);

    /**
     * The source can be given as a server instance, a HostId or a plain server id string, and
     * separately as a list of host ids.
     */
    CapabilityRequestBuilder withSourceId(GlsServerInstance serverInstance);

    CapabilityRequestBuilder withSourceId(HostId sourceId);

    CapabilityRequestBuilder withSourceHostIds(List<HostId> sourceHostIds);

    CapabilityRequestBuilder withSourceId(String sourceServerId);

    /**
     * The target id has the same three forms as the source: string, HostId or server instance.
     */
    CapabilityRequestBuilder withTargetId(String targetServerId);

    CapabilityRequestBuilder withTargetId(HostId targetHostId);

    CapabilityRequestBuilder withTargetId(GlsServerInstance serverInstance);

    CapabilityRequestBuilder withTrusted(boolean trusted);

    CapabilityRequestBuilder withVendorDictionary(Dictionary dict);

    CapabilityRequestBuilder withBackupServerId(HostId backupServerId);

    /**
     * Returns the record without declaring a checked exception, unlike getBytes below.
     */
    CapabilityRequestRecord getRecord();

    byte[] getBytes() throws FlxException;

    /**
     * Although it is declared after the output methods, this setter also returns the builder, so
     * it chains like the others.
     */
    CapabilityRequestBuilder withFeatureSelectorDictionary(Dictionary featureSelectorDictionary);
}
