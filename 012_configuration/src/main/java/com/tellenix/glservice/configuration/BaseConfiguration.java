package com.tellenix.glservice.configuration;

import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;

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
}
