/*
 * Fluent builder for a GlsClient: each with method records one field and returns the builder so
 * calls can chain, and build produces the client. It covers fields that GlsClient exposes only
 * through getters, such as host name, machine type, request operation, uuid and trust. Those
 * fields are therefore fixed at build time.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;

import java.util.Date;

public interface GlsClientBuilder
{
    /**
     * Update times are passed as raw longs, although the built client reports them as Timestamps.
     */
    public GlsClientBuilder withUpdateTime(long updateTime);

    public GlsClientBuilder withReservationUpdateTime(long updateTime);

    public GlsClientBuilder withHostName(String hostName);

    /**
     * Expiry can be given as a Date here or as a long through withExpirationTime, mirroring the
     * two setExpires overloads on the client.
     */
    public GlsClientBuilder withExpires(Date expires);

    public GlsClientBuilder withHostType(String hostType);

    public GlsClientBuilder withRequestorId(String requestorId);

    public GlsClientBuilder withMachineType(SharedConstants.MachineType machineType);

    public GlsClientBuilder withTrusted(boolean trusted);

    public GlsClientBuilder withUuid(byte[] uuid);

    public GlsClientBuilder withDictionary(Dictionary dictionary);

    public GlsClientBuilder withVminfo(Dictionary vminfo);

    public GlsClientBuilder withAcquisitionId(String acquisitionId);

    public GlsClientBuilder withCorrelationId(String correlationId);

    public GlsClientBuilder withEnterpriseId(String enterpriseId);

    public GlsClientBuilder withRequestHostid(GlsHostid hostid);

    public GlsClientBuilder withUndone(boolean undone);

    public GlsClientBuilder withServerHostid(GlsHostid hostid);

    public GlsClientBuilder withCollectedHostIds(String collectedHostIds);

    public GlsClientBuilder withRequestOperation(SharedConstants.RequestOperation requestOperation);

    public GlsClientBuilder withLastCapabilityResponseTime(long lastCapabilityResponseTime);

    public GlsClientBuilder withConcurrentReturned(boolean concurrentReturned);

    /**
     * set the client's expiry time.
     * 
     * @param expires the desired value of expiration
     * @return the builder
     */
    public GlsClientBuilder withExpirationTime(long expires);

    GlsClientBuilder withDoNotDelete(boolean doNotDelete);

    GlsClientBuilder withCloneSuspect(boolean cloneSuspect);

    GlsClient build();
}
