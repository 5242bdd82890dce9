/*
 * Hands out builders for server instance entities. createBuilder fixes a fresh id, and the fluent
 * with* methods record optional request, enterprise, tenant, site and host values. build then
 * creates an entity with suspension and pending deletion off, the host UUID packed into bytes, a
 * generated token secret key, and four empty data entities joined to it.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.IdGenerator;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceBuilderBean;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.KeyGenerator;

/**
 * Implements the GlsServerInstanceBuilderBean interface
 *
 */
public class GlsServerInstanceBuilderBeanImplementation implements GlsServerInstanceBuilderBean {

	/**
	 * Can only be created through createBuilder, because its constructor is private.
	 */
	static class Builder implements GlsServerInstanceBuilder {

		@Override
		public Builder withHostUUID(UUID uuid) {
			this.hostUUID = uuid;
			return this;
		}

		@Override
		public Builder withRequestId(String reqId) {
			this.requestId = reqId;
			return this;
		}

		@Override
		public Builder withEnterpriseId(String enterpriseId) {
			this.enterpriseId = enterpriseId;
			return this;
		}

		@Override
		public Builder withTenantId(String tenantId) {
			this.tenantId = tenantId;
			return this;
		}

		@Override
		public Builder withSiteName(String siteName) {
			this.siteName  = siteName;
			return this;
		}

		@Override
		public GlsServerInstance build() {
			// Each build call makes a new entity, but all builds from one builder share the same
			// serverInstanceId.
			GlsServerInstanceEntity gsi = new GlsServerInstanceEntity();
			gsi.setServerInstanceId(this.serverInstanceId);
			gsi.setEnterpriseId(this.enterpriseId);
			gsi.setTenantId(this.tenantId);
			gsi.setSiteName(this.siteName);
			gsi.setRequestId(this.requestId);
			gsi.setSuspended(false);
			gsi.setPendingDeletion(false);
			// Packs the UUID into 16 big-endian bytes, high 64 bits first. When no UUID was given,
			// the host UUID is never set.
			if (this.hostUUID != null) {
				ByteBuffer bbb = ByteBuffer.wrap(new byte[16]);
				bbb.putLong(this.hostUUID.getMostSignificantBits());
				bbb.putLong(this.hostUUID.getLeastSignificantBits());
				gsi.setHostUUID(bbb.array());
			}

			// If KeyGenerator throws NoSuchAlgorithmException, the exception is swallowed and the
			// entity is returned without a token secret key.
			try {
				gsi.setTokenSecretKey(KeyGenerator.getInstance(keyAlgorithm).generateKey());
			}
			catch (NoSuchAlgorithmException x) {}

			// Attaches one empty reservation, capability, sync and drop-client record to the new
			// instance.
			gsi.join(new GlsServerInstanceReservationDataEntity());
			gsi.join(new GlsServerInstanceCapabilityDataEntity());
			gsi.join(new GlsServerInstanceSyncDataEntity());
			gsi.join(new GlsServerInstanceDropClientDataEntity());
			return gsi;

		}

		private static final String keyAlgorithm = "";

		private final String serverInstanceId;
		private String requestId = null;
		private String enterpriseId = null;
		private String tenantId = null;
		private String siteName = null;
		private UUID hostUUID = null;

		private Builder(String id) {
			this.serverInstanceId = id;
		}

	}

	@Override
	public GlsServerInstanceBuilder createBuilder() {
		// Every builder gets a newly generated id.
		String newIdString = IdGenerator.generateId();
		return new Builder(newIdString);
	}

}
