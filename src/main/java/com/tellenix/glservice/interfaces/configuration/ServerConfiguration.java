package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.Date;
import java.util.Optional;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Configuration of the running server as its endpoints, request interceptors,
 * role mappers, status report, CORS source, schedulers and sync tasks read it:
 * security switches, CORS settings, sync and polling settings, and the release
 * facts the status report shows.
 */
public interface ServerConfiguration {

	/**
	 * Server version.
	 *
	 * @return the version
	 */
	public String getVersion();

	/**
	 * Server build.
	 *
	 * @return the build
	 */
	public String getBuild();

	/**
	 * Server mode.
	 *
	 * @return the mode
	 */
	public String getMode();

	/**
	 * End of life date of the server release.
	 *
	 * @return the end of life date, or null if none is set
	 */
	public Date getEndOfLifeDate();

	/**
	 * Notice shown in the server status.
	 *
	 * @return the notice, if any
	 */
	public Optional<String> getNotice();

	/**
	 * Indicates whether security is enabled.
	 *
	 * @return true, if security is enabled
	 */
	public boolean isSecurityEnabled();

	/**
	 * Indicates whether authentication is enabled.
	 *
	 * @return true, if authentication is enabled
	 */
	public boolean isAuthenticationEnabled();

	/**
	 * Indicates whether authorization is enabled.
	 *
	 * @return true, if authorization is enabled
	 */
	public boolean isAuthorizationEnabled();

	/**
	 * Indicates whether roles are checked before a request is served.
	 *
	 * @return true, if role check is enabled
	 */
	public boolean isRoleCheckEnabled();

	/**
	 * Indicates whether token authentication is enabled.
	 *
	 * @return true, if token authentication is enabled
	 */
	public boolean isTokenAuthEnabled();

	/**
	 * Indicates whether the deprecated token mode is on.
	 *
	 * @return true, if the deprecated token mode is on
	 */
	public boolean isDeprecatedTokenMode();

	/**
	 * Indicates whether access over an insecure channel is allowed.
	 *
	 * @return true, if insecure access is allowed
	 */
	public boolean isInsecureAccessAllowed();

	/**
	 * Indicates whether the authorization cookie is accepted for the instance.
	 *
	 * @param si the si
	 * @return true, if cookie authentication is enabled
	 */
	public boolean isCookieAuthEnabled(GlsServerInstance si);

	/**
	 * Indicates whether the XSRF token is checked for the instance.
	 *
	 * @param si the si
	 * @return true, if the XSRF check is enabled
	 */
	public boolean isXsrfCheckEnabled(GlsServerInstance si);

	/**
	 * Whitelist of addresses granted access without credentials.
	 *
	 * @return the ip whitelist
	 */
	public String getIpWhitelist();

	/**
	 * Indicates whether capability roles are hidden.
	 *
	 * @return true, if capability roles are hidden
	 */
	public boolean isCapabilityHidden();

	/**
	 * Indicates whether the instance is locally deployed.
	 *
	 * @param si the si
	 * @return true, if the instance is locally deployed
	 */
	public boolean isLocallyDeployed(GlsServerInstance si);

	/**
	 * Indicates whether access requests of the instance are logged.
	 *
	 * @param si the si
	 * @return true, if logging is enabled
	 */
	public boolean isLoggingEnabled(GlsServerInstance si);

	/**
	 * Allowed CORS origins of the instance.
	 *
	 * @param si the si
	 * @return the allowed origins
	 */
	public String getCorsAllowedOrigins(GlsServerInstance si);

	/**
	 * Allowed CORS methods of the instance.
	 *
	 * @param si the si
	 * @return the allowed methods
	 */
	public String getCorsAllowedMethods(GlsServerInstance si);

	/**
	 * Allowed CORS headers of the instance.
	 *
	 * @param si the si
	 * @return the allowed headers
	 */
	public String getCorsAllowedHeaders(GlsServerInstance si);

	/**
	 * Indicates whether CORS requests of the instance may carry credentials.
	 *
	 * @param si the si
	 * @return true, if credentials are allowed
	 */
	public boolean getCorsAllowCredentials(GlsServerInstance si);

	/**
	 * How long a CORS preflight answer of the instance may be cached.
	 *
	 * @param si the si
	 * @return the max age in seconds
	 */
	public long getCorsMaxAge(GlsServerInstance si);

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
	 * @param si the si
	 * @return capability poll interval in seconds
	 */
	public int getCapabilityPollingInterval(GlsServerInstance si);

	/**
	 * Maximum number of poll attempts.
	 *
	 * @param si the si
	 * @return capability poll retry count
	 */
	public int getCapabilityPollingRetryCount(GlsServerInstance si);

	/**
	 * Poll retry interval.
	 *
	 * @param si the si
	 * @return capability poll retry interval in seconds
	 */
	public int getCapabilityPollingRetryInterval(GlsServerInstance si);

	/**
	 * Returns true if identifying this server as virtual is allowed.
	 *
	 * @param si the si
	 * @return true, if a virtual server is allowed
	 */
	public boolean isVirtualServerAllowed(GlsServerInstance si);

	/**
	 * Retrieve last update interval for the servertime. Zero to disable the update.
	 *
	 * @param si the GLS instance
	 * @return time between updates in days (0 - no updates)
	 */
	public int getLastServerTimeUpdateInterval(GlsServerInstance si);

	/**
	 * Worker threads to process inbound branch.
	 *
	 * @return synchronization worker threads number
	 */
	public int getSyncThreads();

	/**
	 * Indicates whether the scheduler pool is sized for hyper-threading.
	 *
	 * @return true, if hyper-threading is enabled
	 */
	public boolean isHyperThreadingEnabled();

	/**
	 * Returns synchronization interval in seconds.
	 *
	 * @return synchronization repeat interval in seconds
	 */
	public int getSyncRepeatInterval();

	/**
	 * Verifies if synchronization is allowed for the instance.
	 *
	 * @param serverInstanceId the server instance id
	 * @return true, if sync is allowed
	 */
	public boolean isSyncAllowed(String serverInstanceId);

	/**
	 * Indicates whether instances with clients are synchronized first.
	 *
	 * @return true, if high priority sync is enabled
	 */
	public boolean isHighPrioritySyncEnabled();

	/**
	 * Verifies if the instance holds clients.
	 *
	 * @param serverInstanceId the server instance id
	 * @param enterpriseId the enterprise id
	 * @param tenantId the tenant id
	 * @return true, if the instance has clients
	 */
	public boolean hasClients(String serverInstanceId, String enterpriseId, String tenantId);

	/**
	 * Indicates whether synchronization with the FNE server is configured for the instance.
	 *
	 * @param si the si
	 * @return true, if FNE sync is configured
	 */
	public boolean isFneSyncConfigured(GlsServerInstance si);

	/**
	 * Maximum number of clients fetched for one sync message.
	 *
	 * @return the fetch limit
	 */
	public int getFetchLimit();

	/**
	 * Number of clients processed per page of a paged sync.
	 *
	 * @return the page size
	 */
	public int getPageSize();

	/**
	 * Maximum number of clients of the instance.
	 *
	 * @param si the si
	 * @return the max clients
	 */
	public int getMaxClients(GlsServerInstance si);

	/**
	 * Percentage of the maximum number of clients a sync message may carry.
	 *
	 * @param si the si
	 * @return the limit percent
	 */
	public int getLimitPercent(GlsServerInstance si);

	/**
	 * Indicates whether clients of the instance are purged on sync.
	 *
	 * @param si the si
	 * @return true, if client purge is enabled
	 */
	public boolean isClientPurgeEnabled(GlsServerInstance si);

	/**
	 * Indicates whether client recovery from the back office is skipped for the instance.
	 *
	 * @param si the si
	 * @return true, if client recovery is skipped
	 */
	public boolean isClientRecoverySkipped(GlsServerInstance si);

	/**
	 * @param interceptor the interceptor that resolves the tenant of a REST request
	 */
	public void setTenantInterceptor(HandlerInterceptor interceptor);
}
