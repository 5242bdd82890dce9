package com.tellenix.glservice.configuration;

import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the locally deployed service configuration: the values kept in the
 * database, read through {@link AbstractDbConfiguration}, plus the descriptions
 * of settings the configuration prints of itself. Secrets are described by
 * whether they are set, never by their value.
 */
public abstract class BaseConfiguration extends AbstractDbConfiguration implements ServiceConfiguration {

	protected BaseConfiguration() {
		// no op
	}

	/**
	 * Describes the database connection pool size.
	 *
	 * @return the pool size
	 */
	protected int describeDbPoolSize() {
		return getDbPoolSize();
	}

	/**
	 * Describes the database connection timeout.
	 *
	 * @return the connection timeout
	 */
	protected int describeDbConnectionTimeout() {
		return getDbConnectionTimeout();
	}

	/**
	 * Describes the slow database query alert threshold.
	 *
	 * @return the threshold in milliseconds
	 */
	protected int describeDbSlowQueryThreshold() {
		return getDbSlowQueryThreshold();
	}

	/**
	 * Describes the password of License Productions Tool clients.
	 *
	 * @return true, if a producer password is set
	 */
	protected boolean describeProducerPassword() {
		return !StringUtils.isEmpty(getProducerPassword());
	}

	/**
	 * Describes the password of administrative clients.
	 *
	 * @return true, if an admin password is set
	 */
	protected boolean describeAdminPassword() {
		return !StringUtils.isEmpty(getAdminPassword());
	}

	/**
	 * Describes the server identity.
	 *
	 * @return true, if an identity is set
	 */
	protected boolean describeIdentity() {
		byte[] identity = getIdentity();
		return identity != null && identity.length > 0;
	}

	/**
	 * Describes the heartbeat interval: the number of heartbeat requests between updates of
	 * the server anchors.
	 *
	 * @return the heartbeat requests interval
	 */
	protected int describeHeartbeatInterval() {
		return getRequestCounterToUpdateAnchors();
	}

	/**
	 * Describes the database tuning.
	 *
	 * @return true, if the database is analyzed
	 */
	protected boolean describeDbTuning() {
		return isAnalyzeEnabled();
	}

	/**
	 * Describes the trusted storage.
	 *
	 * @return true, if the trusted storage path exists
	 */
	protected boolean describeTrustedStorage() {
		String path = getTrustedStoragePath();
		return path != null && new File(path).exists();
	}

	/**
	 * Indicates whether the instance syncs its counts with the back office.
	 *
	 * @param serverInstance the server instance
	 * @return true, if sync to the back office is enabled
	 */
	public boolean isSyncCountingEnabled(GlsServerInstance serverInstance) {
		return isLfsSyncEnabled(serverInstance);
	}

	/**
	 * No setting of this configuration names the sync user; the whitelist sources take it from
	 * the changes of their configuration item.
	 *
	 * @return null
	 */
	@Override
	public String getSyncUserName() {
		return null;
	}
}
