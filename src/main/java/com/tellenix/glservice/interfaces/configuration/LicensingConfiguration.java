package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.CheckoutScript;
import com.tellenix.lm.SharedConstants;

/**
 * The configuration values the licensing path reads while it serves a capability
 * request: expiry and renewal of granted licences, borrow limits, duplicate client
 * handling, the server URIs handed to clients, and what is kept of released and
 * synchronized clients.
 */
public interface LicensingConfiguration {

	/**
	 * Gets the expired client explicit deletion interval in days.
	 *
	 * @return the client expiry interval
	 */
	public int getClientExpiryInterval();

	/**
	 * License expiration interval of the instance in seconds.
	 *
	 * @param si the si
	 * @return the expiration interval in seconds
	 */
	public int getExpirationInterval(GlsServerInstance si);

	/**
	 * Expiration intervals setting of the instance.
	 *
	 * @param si the si
	 * @return the expiration units
	 */
	public SharedConstants.ExpirationUnits getExpirationUnits(GlsServerInstance si);

	/**
	 * Percentage of the time left until expiry after which a client renews.
	 *
	 * @param si the si
	 * @return the renewal percent
	 */
	public int getRenewalPercent(GlsServerInstance si);

	/**
	 * Maximum linger duration.
	 *
	 * @param si the si
	 * @return borrow interval max value
	 */
	public int getBorrowIntervalMax(GlsServerInstance si);

	/**
	 * Default server time zone for the correlation id-related operations.
	 *
	 * @param si the si
	 * @return default server time zone
	 */
	public String getDefaultTimezone(GlsServerInstance si);

	/**
	 * Returns maintenance interval for given instance.
	 *
	 * @param si the si
	 * @return the maintenance interval
	 */
	public int getMaintenanceInterval(GlsServerInstance si);

	/**
	 * URI of the primary server handed to clients of the instance.
	 *
	 * @param si the si
	 * @return the primary server URI, or null or empty if none is set
	 */
	public String getPrimaryServerUri(GlsServerInstance si);

	/**
	 * URI of the backup server handed to clients of the instance.
	 *
	 * @param si the si
	 * @return the backup server URI, or null or empty if none is set
	 */
	public String getBackupServerUri(GlsServerInstance si);

	/**
	 * Returns checkout command for given instance.
	 *
	 * @param si instance
	 * @return customized checkout, or null when none is configured
	 */
	public CheckoutScript getCheckoutScript(GlsServerInstance si);

	/**
	 * Indicates whether correlation id override is configured.
	 *
	 * @param si the si
	 * @return true, if correlation id override is configured.
	 */
	public boolean isOverrideCorrelationIdConfigured(GlsServerInstance si);

	/**
	 * Indicates whether allow duplicate clients is configured.
	 *
	 * @param si the si
	 * @return true, if client duplicates are allowed.
	 */
	public boolean isAllowDuplicateClientsConfigured(GlsServerInstance si);

	/**
	 * Retrieve last update interval for the servertime. Zero to disable the update.
	 *
	 * @param si the GLS instance
	 * @return time between updates in days (0 - no updates)
	 */
	public int getLastServerTimeUpdateInterval(GlsServerInstance si);

	/**
	 * Indicates whether clients that returned all their licenses are deleted.
	 *
	 * @param si the si
	 * @return true, if released clients are deleted
	 */
	public boolean isDeleteReleasedClients(GlsServerInstance si);

	/**
	 * Indicates whether synchronized float-out clients are deleted.
	 *
	 * @param si the si
	 * @return true, if synced float-out clients are deleted
	 */
	public boolean isDeleteSyncedFloatOut(GlsServerInstance si);

	/**
	 * Indicates whether records of dropped clients are not kept.
	 *
	 * @param si the si
	 * @return true, if dropped records are disabled
	 */
	public boolean isDroppedRecordDisabled(GlsServerInstance si);
}
