/*
 * Turns the client properties gathered through the inherited GlsClientBuilderBase into a new
 * GlsClientEntity, copying each accumulated field across when build is called.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsClientBuilderBase;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;

/**
 * Implementation of builder for GlsClient,
 *      builder accumulates necessary properties for GlsClient object then returns ready to use GlsClient instance
 */
class ClientBuilderImpl extends GlsClientBuilderBase
{
	public ClientBuilderImpl(GlsHostid requestHostId) {
		super( requestHostId);
	}

	@Override
	public GlsClientEntity build() {
		boolean initialized = UserBuilderBeanImpl.isInitialized();

		// Each call creates a fresh entity from the builder's current field values, so one builder
		// can yield several clients that carry whatever those fields hold at build time.
		GlsClientEntity client = new GlsClientEntity();
				client.setUpdateTime( updateTime);
				client.setReservationUpdateTime( reservationUpdateTime);
				client.setCorrelationId( correlationId);
				client.setUndone( undone);
				client.setConcurrentReturned( concurrentReturned);
				client.setDoNotDelete( doNotDelete);
				client.setHostid( hostid);
				client.setExpires( expires);

				client.setServedStatus( servedStatus);
				client.setHostName( hostName);
				client.setHostType( hostType);
				client.setMachineType( machineType);
				client.setTrusted( trusted);
				client.setUuid( uuid);
				client.setDictionary( dictionary);
				client.setVminfo( vminfo);
				client.setRequestorId( requestorId);
				client.setAcquisitionId( acquisitionId);
				client.setEnterpriseId( enterpriseId);
				// requestHostid is a separate field from hostid, which is set earlier, so a client
				// can hold a host id that differs from the one its request carried.
				client.setRequestHostid( requestHostid);
				client.setServerHostid( serverHostid);
				client.setCollectedHostIds( collectedHostIds);
				client.setRequestOperation( requestOperation);
				client.setLastCapabilityResponseTime( lastCapabilityResponseTime);
				client.setCloneSuspect( cloneSuspect);

		if( BaseEntity.getCounter() == 0) {
			UserBuilderBeanImpl.setInitialized( initialized);
		}

		return client;
	}
}
