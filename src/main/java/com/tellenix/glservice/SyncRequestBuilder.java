/*
 * Fluent contract for assembling a ClientSync. Each with-method takes one piece of sync content
 * and returns a SyncRequestBuilder, so calls can be chained. That content includes metered
 * features, added or removed feature syncs and dictionaries, host and server identity, signature,
 * token and raw data. build then produces the ClientSync. SyncBuilderFactory creates instances
 * from a server instance, host id, timestamp and served status given up front.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.MachineType;
import com.tellenix.lm.SharedConstants.PropServedStatus;
import com.tellenix.lm.SharedConstants.RequestOperation;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.MeteredFeature;

public interface SyncRequestBuilder {
    SyncRequestBuilder withMeteredFeature(MeteredFeature meteredFeature);
    SyncRequestBuilder withFeatureSync(FeatureSync featureSync);
    /**
     * Removed feature syncs and removed dictionaries go through their own methods, separate from
     * withFeatureSync and withDictionary, so additions and removals are passed apart.
     */
    SyncRequestBuilder withRemovedFeatureSync(FeatureSync featureSync);
    SyncRequestBuilder withHostName(String hostName);
    SyncRequestBuilder withEnabled(boolean enabled);
    SyncRequestBuilder withServerName(String serverName);
    SyncRequestBuilder withVersion(String version);
    SyncRequestBuilder withHostIdType(HostIdType hostIdType);
    SyncRequestBuilder withSignature(String signature);
    SyncRequestBuilder withKey(String key);
    SyncRequestBuilder withUserName(String userName);
    SyncRequestBuilder withOperation(RequestOperation operation);
    SyncRequestBuilder withMachineType(MachineType machineType);
    SyncRequestBuilder withComment(String comment);
    SyncRequestBuilder withServedStatus(PropServedStatus servedStatus);
    SyncRequestBuilder withHostId(GlsHostid hostId);
    SyncRequestBuilder withDescription(String description);
    /**
     * The secondary host id type is set here, separately from withHostIdType and withHostId.
     */
    SyncRequestBuilder withSecondaryHostIdType(HostIdType hostIdType);
    SyncRequestBuilder withFeatureName(String featureName);
    SyncRequestBuilder withDictionary(Dictionary dictionary);
    SyncRequestBuilder withRemovedDictionary(Dictionary dictionary);
    SyncRequestBuilder withToken(String token);
    SyncRequestBuilder withData(byte[] data);
    SyncRequestBuilder withForceFlag(boolean forceFlag);
    ClientSync build();
}
