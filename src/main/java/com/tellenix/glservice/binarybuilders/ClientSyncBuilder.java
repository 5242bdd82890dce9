package com.tellenix.glservice.binarybuilders;

import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.MachineType;
import com.tellenix.lm.SharedConstants.PropServedStatus;
import com.tellenix.lm.SharedConstants.RequestOperation;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.MeteredFeature;

/**
 * Declares a fluent builder for ClientSync messages. Each with-method returns the builder, so a
 * caller can chain the values it has before calling build. The values cover the features held
 * (metered, overage and concurrent), client and server identity with their host id types, request
 * details, served status and device information. build declares no checked exception.
 */
public interface ClientSyncBuilder {

    /**
     * Metered, overage and concurrent features each have their own setter, and overage and
     * concurrent both take FeatureSync.
     */
    ClientSyncBuilder withMeteredFeature(MeteredFeature meteredFeature);

    ClientSyncBuilder withOverageFeature(FeatureSync overageFeature);

    ClientSyncBuilder withConcurrentFeature(FeatureSync concurrentFeature);

    ClientSyncBuilder withAcquisitionId(String acquisitionId);

    ClientSyncBuilder withTrusted(boolean trusted);

    ClientSyncBuilder withCorrelationId(String correlationId);

    ClientSyncBuilder withClientId(String clientId);

    /**
     * Gives the host id type for the client id string set above, as withServerIdType does for the
     * server id.
     */
    ClientSyncBuilder withClientIdType(HostIdType type);

    ClientSyncBuilder withClientName(String clientName);

    ClientSyncBuilder withClientType(String clientType);

    ClientSyncBuilder withEnterpriseId(String enterpriseId);

    ClientSyncBuilder withRequestOperation(RequestOperation requestOperation);

    ClientSyncBuilder withMachineType(MachineType machineType);

    ClientSyncBuilder withRequestorId(String requestorId);

    ClientSyncBuilder withServedStatus(PropServedStatus servedStatus);

    /**
     * Takes a persistence GlsHostid, while the client and server ids are plain strings.
     */
    ClientSyncBuilder withRequestHostId(GlsHostid requestHostId);

    ClientSyncBuilder withServerId(String serverId);

    ClientSyncBuilder withServerIdType(HostIdType type);

    ClientSyncBuilder withServerName(String serverName);

    ClientSyncBuilder withVendorDictionary(Dictionary vendorDict);

    ClientSyncBuilder withVmInfo(Dictionary vmInfo);

    /**
     * Client host ids are passed as one string, not a list.
     */
    ClientSyncBuilder withClientHostIds(String clientHostIds);

    ClientSyncBuilder withUuid(byte[] deviceId);

    ClientSyncBuilder withCloneSuspect(boolean cloneSuspect);

    ClientSync build();
}
