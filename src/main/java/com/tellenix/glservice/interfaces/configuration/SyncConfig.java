package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.outgoing.ProxyDetails;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogLevel;
import com.tellenix.glservice.types.CheckoutScript;
import com.tellenix.lm.SharedConstants;

/**
 * The Interface SyncConfig provides convenient access to configuration values, which are
 * used during license synchronization.
 */
public interface SyncConfig extends GlsConfiguration, SyncConfiguration {

	/**
	 * Logging level.
	 *
	 * @return log level threshold
	 */
	public LogLevel getLoggingThreshold();

	/**
	 * Retrieve custom logging directory.
	 *
	 * @return log files destination directory
	 */
	public String getLoggingDirectory();

	/**
	 * Graylog logging level.
	 *
	 * @return log level threshold
	 */
	public LogLevel getGraylogThreshold();

	/**
	 * Graylog destination host.
	 *
	 * @return graylog destination host
	 */
	public String getGraylogHost();

	/**
	 * LFS base URL.
	 *
	 * @return the configured LFS base URL
	 */
	public String getLfsUrl();

	/**
	 * Indicates whether capability response polling is allowed.
	 *
	 * @return true, if polling is enabled
	 */
	public boolean isCapabilityPollingEnabled();
	
	/**
	 * Poll interval in seconds.
	 *
	 * @return capability poll interval in seconds
	 */
	public int getCapabilityPollingInterval(GlsServerInstance si);

	/**
	 * Maximum number of poll attempts.
	 * 
	 * @return 	capability poll retry count
	 */
	public int getCapabilityPollingRetryCount(GlsServerInstance si);
	
	/**
	 * Poll retry interval.
	 *
	 * @return capability poll interval in seconds
	 */
	public int getCapabilityPollingRetryInterval(GlsServerInstance si);

	/**
	 * Gets the expired client explicit deletion interval in days.
	 *
	 * @return the client expiry interval
	 */
	public int getClientExpiryInterval();

	/**
	 * Maximum linger duration in minutes.
	 *
	 * @return borrow interval max value in minutes
	 */
	public int getBorrowIntervalMax(GlsServerInstance si);
	
	/**
	 * Verifies if synchronization is requested explicitly.
	 *
	 * @param sInstance server instance
	 * @return true, if synchronization enabled
	 */
	public boolean isSyncEnabled(GlsServerInstance sInstance);
	
	/**
	 * Verifies if synchronization is requested explicitly.
	 *
	 * @param instanceName the instance name
	 * @return true, if synchronization enabled
	 */
	public boolean isSyncEnabled(String instanceName);
	
	/**
	 * Checks if sync recovery is enabled.
	 *
	 * @return true, if recovery enabled
	 */
	public boolean isSyncRecoveryEnabled();
	
	/**
	 * Maximum batch size (number of clients to be transferred).
	 *
	 * @return sync batch size
	 */
	public int getSyncBatchSize();

	/**
	 * Worker threads to process inbound branch.
	 *
	 * @return synchronization worker threads number
	 */
	public int getSyncThreads();
	
	/**
	 * Returns synchronization interval in seconds.
	 *
	 * @return synchronization repeat interval in seconds
	 */
	public int getSyncRepeatInterval();
	
	/**
	 * Retries for initial connection failure.
	 *
	 * @return max sync retry attempts before abort
	 */
	public int getSyncRetryCount();
	
	/**
	 * Time interval between retries in seconds.
	 *
	 * @return sync retry interval in seconds
	 */
	public int getSyncRetryInterval();
	
	/**
	 * Delay in seconds before initial sync request.
	 *
	 * @return sync initial delay in seconds
	 */
	public int getSyncInitialDelay();

	/**
	 * Backoff time increment in seconds.
	 *
	 * @param instance the si
	 * @return the sync backoff seconds
	 */
	public int getSyncBackoffSeconds(GlsServerInstance instance);

	/**
	 * Expiration intervals global setting.
	 *
	 * @return the expiration units
	 */
	public SharedConstants.ExpirationUnits getExpirationUnits(GlsServerInstance instance);

	/**
	 * Returns true if identifying this server as virtual is allowed.
	 */
	public boolean isVirtualServerAllowed(GlsServerInstance sInstance);
	
	/**
	 * Retrieves the option indicating whether HTTPS host verification is enabled
	 * @return true if hostname verification is enabled
	 */
	public boolean getHttpsHostVerifyEnabled();
	
	/**
	 * Checks if non-valid (self-signed) certificates are enabled.
	 *
	 * @return true, if HTTPS self-signed sertificate is allowed
	 */
	public boolean getHttpsSelfSignedEnabled();
	
	/**
	 * Indicates whether license renewal is enabled for the given instance.
	 * @param glsServerInstance
	 *            server instance which determines flag value (default or custom)
	 * @return true if renewal is enabled
	 */
	public boolean isRenewalEnabled(GlsServerInstance glsServerInstance);
	
	/**
	 * Retrieves the length of lease duration in seconds for this glsServerInstance
	 *
	 * @param si the si
	 * @return - the length of lease duration in seconds
	 */
	public int getLeaseDuration(GlsServerInstance si);

	/**
	 * Retrieves the retry limit for this {@link GlsServerInstance}
	 * 
	 * @param si the si
	 * @return the retry limit
	 */
	public int getRetryLimit(GlsServerInstance si);
	
	/**
	 * Returns maintenance interval for given instance in days.
	 * @param si the si
	 * @return interval in days
	 */
	public int getMaintenanceInterval(GlsServerInstance si);
	
	/**
	 * Indicates whether synchronization compatibility is on. 
	 * @return true, if compatibility mode is on
	 */
	public boolean isSyncCompatbilityEnabled();
	
	/**
	 * Returns checkout command for given instance.
	 * @param si instance
	 * @return customized checkout
	 */
	public CheckoutScript getCheckoutScript(GlsServerInstance si);

	/**
	 * Get Proxy details
	 */
	public ProxyDetails getProxyDetails();

	/**
   	 * Sync timeout configuration.
   	 * 
   	 * @return sync timeout value in seconds
   	 */
   	public int getSyncTimeoutSeconds(GlsServerInstance si);

	/**
	 * User name for Basic authentication 
	 * @return the authentication user name
	 */
	public String getSyncUserName();
    
    /**
     * Default server time for the correlation id-related operations.
     *
     * @param si the si
     * @return default server time zone
     */
    public String getDefaultTimezone(GlsServerInstance si);
    
    /**
	 * Indicates whether correlation id override is configured.
	 * @return true, if correlation id override is configured.
	 */
	public boolean isOverrideCorrelationIdConfigured(GlsServerInstance si);
	
	/**
	 * Indicates whether allow duplicate clients is configured.
	 * @return true, if client duplicates are allowed.
	 */
	public boolean isAllowDuplicateClientsConfigured(GlsServerInstance si);

	/**
	 * Retrieve last update interval for the servertime. Zero to disable the update.
	 * @param glsInstance the GLS instance
	 * @return time between updates in days (0 - no updates)
	 */
	public int getLastServerTimeUpdateInterval(GlsServerInstance glsInstance);
}
