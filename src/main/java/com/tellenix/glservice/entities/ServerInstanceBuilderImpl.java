/*
 * Builds a new GlsServerInstanceEntity from a required server instance id and optional request,
 * enterprise, tenant, site and host UUID values. Each build marks the instance as neither
 * suspended nor pending deletion, stores any host UUID as bytes, generates a token secret key and
 * attaches new associated data entities.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceBuilder;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

class ServerInstanceBuilderImpl implements GlsServerInstanceBuilder
{

	private final String serverInstanceId;
	private String requestId;
	private String enterpriseId;
	private String tenantId;
	private String siteName;
	private UUID hostUuid;

	private static final String keyAlgorithm = "".intern();

	ServerInstanceBuilderImpl( String serverInstanceId)
	{
		//Nullable params
		requestId = null;
		// Optional values start as null and are passed to the entity as null unless a with-method
		// sets them.
		enterpriseId = null;
		tenantId = null;
		siteName = null;
		hostUuid = null;

		//Required params
		this.serverInstanceId = serverInstanceId;
	}

	@Override
	public ServerInstanceBuilderImpl withHostUuid(UUID uuid) {
		this.hostUuid = uuid;
		return this;
	}

	@Override
	public ServerInstanceBuilderImpl withRequestId(String requestId)
	{
		this.requestId = requestId;
		return this;
	}

	@Override
	public ServerInstanceBuilderImpl withEnterpriseId(String enterpriseId)
	{
		this.enterpriseId = enterpriseId;
		return this;
	}

	@Override
	public ServerInstanceBuilderImpl withTenantId(String tenantId) {
		this.tenantId = tenantId;
		return this;
	}

	@Override
	public ServerInstanceBuilderImpl withSiteName( String siteName) {
		this.siteName = siteName;
		return this;
	}

	@Override
	public GlsServerInstance build()
	{
		//Prepare server instance object
		GlsServerInstanceEntity serverInstance = new GlsServerInstanceEntity();
		serverInstance.setServerInstanceId( serverInstanceId);
		serverInstance.setEnterpriseId( enterpriseId);
		serverInstance.setTenantId( tenantId);
		serverInstance.setSiteName( siteName);
		serverInstance.setRequestId( requestId);
		serverInstance.setSuspended( false);
		serverInstance.setPendingDeletion( false);
		// The UUID becomes 16 big-endian bytes, most significant half first. For example,
		// 00000000-0000-0001-0000-000000000002 gives seven zero bytes, a 1, seven zero bytes and a
		// 2.
		if( hostUuid != null) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
			byteBuffer.putLong( hostUuid.getMostSignificantBits());
			byteBuffer.putLong( hostUuid.getLeastSignificantBits());
			serverInstance.setHostUUID( byteBuffer.array());
		}

		try {
			// A key is generated on every build, so two instances built from one builder share the
			// id but get separately generated token keys.
			KeyGenerator keyGenerator = KeyGenerator.getInstance( keyAlgorithm);
			SecretKey secretKey = keyGenerator.generateKey();
			serverInstance.setTokenSecretKey( secretKey);
		} catch( NoSuchAlgorithmException e) {
			//This error should usually not occur
		}

		//Associate with reservation data object
		serverInstance.join( new GlsServerInstanceReservationDataEntity());
		// Each build creates its own reservation, capability, sync and drop-client data entities,
		// so no two built instances are joined to the same ones.
		serverInstance.join( new GlsServerInstanceCapabilityDataEntity());
		//Associate with synchronization data object
		serverInstance.join( new GlsServerInstanceSyncDataEntity());
		//Associate with drop clients data object
		serverInstance.join( new GlsServerInstanceDropClientDataEntity());

		return serverInstance;
	}
}
