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

public interface ClientSyncBuilder {

    ClientSyncBuilder withMeteredFeature(MeteredFeature meteredFeature);

    ClientSyncBuilder withFeatureSync(FeatureSync featureSync);

    ClientSyncBuilder withExtraFeatureSync(FeatureSync featureSync);

    ClientSyncBuilder withClientId(String clientId);

    ClientSyncBuilder withCompressed(boolean compressed);

    ClientSyncBuilder withServerName(String serverName);

    ClientSyncBuilder withHostName(String hostName);

    ClientSyncBuilder withHostIdType(HostIdType hostIdType);

    ClientSyncBuilder withUserName(String userName);

    ClientSyncBuilder withDeviceName(String deviceName);

    ClientSyncBuilder withLocation(String location);

    ClientSyncBuilder withOperation(RequestOperation operation);

    ClientSyncBuilder withMachineType(MachineType machineType);

    ClientSyncBuilder withDescription(String description);

    ClientSyncBuilder withServedStatus(PropServedStatus servedStatus);

    ClientSyncBuilder withHostId(GlsHostid hostId);

    ClientSyncBuilder withVendor(String dictName);

    ClientSyncBuilder withSecondaryHostIdType(HostIdType scndTypeName);

    ClientSyncBuilder withCustomer(String customerDetail);

    ClientSyncBuilder withDictionary(Dictionary dictionary);

    ClientSyncBuilder withSecondaryDictionary(Dictionary dictionary);

    ClientSyncBuilder withNote(String hostUser);

    ClientSyncBuilder withData(byte[] binaryData);

    ClientSyncBuilder withForced(boolean forced);

    ClientSync buildClientSync();
}
