package com.tellenix.glservice.binarybuilders;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.SharedConstants.MachineType;
import com.tellenix.lm.SharedConstants.RequestOperation;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.signer.SignerException;

import java.util.List;

public interface CapabilityRequestBuilder {


    CapabilityRequestBuilder withKey(String licensehostId);

    CapabilityRequestBuilder withCount(int count);

    CapabilityRequestBuilder withProductName(String productName);

    CapabilityRequestBuilder withFeatures(FeatureInfo[] fi);

    CapabilityRequestBuilder withFeatureList(List<FeatureInfo> fi);

    CapabilityRequestBuilder withFeature(FeatureInfo fi);

    CapabilityRequestBuilder withEnabled(boolean status);

    CapabilityRequestBuilder withPrimary(boolean primary);

    CapabilityRequestBuilder withVersion(String version);

    CapabilityRequestBuilder withLocale(String locale);

    CapabilityRequestBuilder withData(byte[] data);

    CapabilityRequestBuilder withSource(String source);

    CapabilityRequestBuilder withServerInstance(GlsServerInstance serverInstance);

    CapabilityRequestBuilder withMachineType(MachineType machineType);

    CapabilityRequestBuilder withOperation(RequestOperation operation);

    CapabilityRequestBuilder withTrusted(boolean trusted);

    CapabilityRequestBuilder withTag(String tag);

    CapabilityRequestBuilder withStrict(boolean strict);

    CapabilityRequestBuilder withTargetInstance(GlsServerInstance targetInstance);

    CapabilityRequestBuilder withHostId(HostId hostId);

    CapabilityRequestBuilder withHostIds(List<HostId> hostIds);

    CapabilityRequestBuilder withComment(String comment);

    CapabilityRequestBuilder withOwner(String owner);

    CapabilityRequestBuilder withTargetHost(HostId targetHost);

    CapabilityRequestBuilder withOriginInstance(GlsServerInstance originInstance);

    CapabilityRequestBuilder withRenewable(boolean renewable);

    CapabilityRequestBuilder withDictionary(Dictionary dictionary);

    CapabilityRequestBuilder withSourceHost(HostId sourceHost);

    CapabilityRequestRecord buildRecord();

    byte[] signAndEncode() throws SignerException;

    CapabilityRequestBuilder withSecondaryDictionary(Dictionary dictionary);
}
