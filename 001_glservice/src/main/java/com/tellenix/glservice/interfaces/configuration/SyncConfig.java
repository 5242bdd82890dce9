package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.outgoing.ProxyConfig;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogLevel;
import com.tellenix.glservice.types.ScriptSpec;
import com.tellenix.lm.SharedConstants;

/**
 * The Interface SyncConfig provides convenient access to configuration values, which are
 * used during license synchronization.
 */
public interface SyncConfig extends BaseConfig {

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
	 * Verifies if synchronization is allowed (globally or explicitly).
	 *
	 * @param sInstance server instance
	 * @return true, if is sync allowed
	 */
	public boolean isSyncAllowed(GlsServerInstance sInstance);
	
	/**
	 * Verifies if synchronization is allowed (globally or explicitly).
	 *
	 * @param targetName target instance name
	 * @return true, if is sync allowed
	 */
	public boolean isSyncAllowedFor(String targetName);
	
	/**
	 * Checks if sync recovery is enabled.
	 *
	 * @return true, if recovery enabled
	 */
	public boolean isSyncRecoveryEnabled();

	/**
	 * Retrieve synchronization status for given instance.
	 *
	 * @param si glsServerInstance
	 * @return true, if sync is pending
	 */
	public boolean isSyncPending(GlsServerInstance si);

	/**
	 * Retrieve synchronization suspended status for given instance.
	 *
	 * @param si glsServerInstance
	 * @return true, if sync is suspended
	 */
	public boolean isSyncSuspended(GlsServerInstance si);
	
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
	 * Synchronization strategy.
	 *
	 * @return true, if is sync deferred.
	 */
	public boolean isSyncDeferred();

	/**
	 * Maximum size of inbound queue.
	 *
	 * @return the sync queue depth
	 */
	public int getSyncQueueDepth();

	/**
	 * Verifies if single synchronization event for given instance is requested. 
	 *
	 * @param sInstance server instance
	 * @return true, if sync forced or globally enabled for given instance
	 */
	public boolean isSyncForced(GlsServerInstance sInstance);
	
	/**
	 * Evaluates sync rule.
	 * 
	 * @param rule 	configured sync rule
	 * @param source synchronization source name
	 * @param target synchronization target name
	 * @return true, if rule applies (enabled)
	 */
	public boolean matchesSyncRule(String rule, String source, String target);
	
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
	 * Maximum attempts before transaction abort.
	 *
	 * @param instance the si
	 * @return the sync max attempts
	 */
	public int getSyncMaxAttempts(GlsServerInstance instance);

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
	 * Retrieves heartbeat interval in seconds
	 *
	 * @param si the si
	 * @return the heartbeat interval
	 */
	public int getHeartbeatInterval(GlsServerInstance si);

	/**
	 * Returns true if heartbeat feature is configured
	 *
	 * @return the heartbeat enabled
	 */
	public boolean isHeartbeatEnabled(GlsServerInstance si);

	/**
	 * Returns true if leasing is allowed for the given server
	 *
	 * @return the lease enabled
	 */
	public boolean isLeaseEnabled(GlsServerInstance si);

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
	 * Retrieves the retry delay for this {@link GlsServerInstance}. The Retry
	 * Delay represents the number of seconds to delay between retrying a
	 * request to the LMCS
	 * 
	 * @param si
	 *            the si
	 * @return the retry delay in seconds
	 */
	public int getRetryDelay(GlsServerInstance si);

	/**
	 * Retrieves the maximum number of connections allowed for the instance/
	 * client
	 * 
	 * @param si
	 *            the si
	 * @return maximum connections in integer
	 */
	public int getMaxConnections(GlsServerInstance si);

	/** Retrieves proxy host name
	 * 
	 * @param si the si
	 * @return host name
	 */
	public String getProxyHost(GlsServerInstance si);
	
	/** Retrieves user name used for proxy authentication
	 * 
	 * @param si the si
	 * @return user name
	 */
	public String getProxyUser(GlsServerInstance si);
	
	/**
	 * Returns default RBAC user role for given instance.
	 * @param si the si
	 * @return Assigned user role
	 */
	public String getDefaultRole(GlsServerInstance si);
	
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
	public ScriptSpec getCheckoutScript(GlsServerInstance si);

	/**
	 * Get Proxy details
	 */
	public ProxyConfig getProxyDetails();
	
	/**
	 * Indicates whether client tracking is enabled
	 *
	 * @return true, if tracking is on
	 */
	public boolean isTrackingEnabled();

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
	 * Indicates whether synchronization records audit is enabled for client
	 * @return true, if audit is enabled
	 */
	public boolean isAuditEnabled(GlsServerInstance glsServerInstance);	
	
	/**
	 * Offline synchronization allowance.
	 * 
	 * @param si the si
	 * @return true, if allowed
	 */
	public boolean isOfflineSyncAllowed(GlsServerInstance si);
	
	/**
	 * Synchronization host name.
	 * 
	 * @return the host name
	 */
	public String getSyncHostName(GlsServerInstance si);
	
	/**
	 * Synchronization realm.
	 * 
	 * @return the realm
	 */
	public String getSyncRealm(GlsServerInstance si);
	
	/**
	 * Synchronization region.
	 * 
	 * @return the region name
	 */
	public String getSyncRegion(GlsServerInstance si);

	/**
	 * SSL strict mode for sync is enabled?
	 *
	 * @return true, if SSL strict mode for sync is on
	 */
	public boolean isSyncStrict(GlsServerInstance si);

	/**
	 * Checks whether outgoing synchronization is paused.
	 *
	 * @return true, if is sync paused
	 */
	public boolean isSyncPaused();
	
	/**
	 * Time window for sync retry in milliseconds.
	 *
	 * @param si the si
	 * @return the sync window millis
	 */
	public long getSyncWindowMillis(GlsServerInstance si);
	
	/**
	 * Indicates whether auto recovery is enabled.
	 * 
	 * @return true, if auto recovery enabled.
	 */
	public boolean isAutoRecoveryEnabled();
	
	/**
	 * Retrieve thread priority for a given instance.
	 * 
	 * @param si the si
	 * @return the sync priority
	 */
	public int getSyncPriority(GlsServerInstance si);

	/**
	 * Indicates whether synchronization is locked for given instance.
	 */
	public boolean isSyncLocked(GlsServerInstance si);
	
	/**
	 * Verbose logging
	 * @param instance GLS instance
	 * @return true if configured
	 */
    public boolean isSyncVerbose(GlsServerInstance instance);
    
    /**
     * Compressed communication
     * @param si GLS instance
     * @return true if configured
     */
    public boolean isSyncCompressed(GlsServerInstance si);
    
    /**
     * Gets the sync buffer size.
     *
     * @param si the si
     * @return the sync buffer size
     */
    public int getSyncBufferSize(GlsServerInstance si);
    
    /**
     * Gets the sync pool size.
     *
     * @param si the si
     * @return the sync pool size
     */
    public int getSyncPoolSize(GlsServerInstance si);
    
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
