package com.tellenix.glservice.interfaces.configuration;

import java.util.Date;
import java.util.Optional;

/**
 * Facts about the server deployment that the status endpoint reports: its id,
 * build date, deployment type and external URL, and which security, audit and
 * encryption features are on.
 */
public interface ServerConfiguration2 {

	/**
	 * Server id.
	 *
	 * @return the server id
	 */
	public String getServerId();

	/**
	 * Build date of the server.
	 *
	 * @return the build date, or null if unknown
	 */
	public Date getBuildDate();

	/**
	 * Deployment type of the server.
	 *
	 * @return the deployment type
	 */
	public String getDeploymentType();

	/**
	 * URL the server is reached at from outside.
	 *
	 * @return the external url
	 */
	public String getExternalUrl();

	/**
	 * Co-location timestamp of the deployment.
	 *
	 * @return the timestamp, if any
	 */
	public Optional<String> getColoTimestamp();

	/**
	 * Indicates whether the security filter is disabled.
	 *
	 * @return true, if the security filter is disabled
	 */
	public boolean isSecurityFilterDisabled();

	/**
	 * Indicates whether audit is enabled.
	 *
	 * @return true, if audit is enabled
	 */
	public boolean isAuditEnabled();

	/**
	 * Indicates whether encryption is enabled.
	 *
	 * @return true, if encryption is enabled
	 */
	public boolean isEncryptionEnabled();
}
