package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.BindingPolicy;
import com.tellenix.glservice.types.PdhPolicyType;
import com.tellenix.glservice.types.Port;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.HostId;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Server configuration.
 */
public interface ServiceConfiguration extends SyncConfig, TrustedStorageConfig, ConfigurationAccess,
		BindBreakConfiguration {
	
	/**
	 * Gets the access log path.
	 *
	 * @return the access log path
	 */
	public String getAccessLogPath();
	
	/**
	 * Gets the logging xml path.
	 *
	 * @return the logging xml path
	 */
	public String getLoggingXmlPath();
	
	/**
	 * Gets server identity.
	 *
	 * @return the identity
	 */
	public byte[] getIdentity();

	/**
	 * Gets the trusted storage path.
	 *
	 * @return the trusted storage path
	 */
	public String getTrustedStoragePath();

	/**
	 * Gets the host id validation interval.
	 *
	 * @return the host id validation interval
	 */
	public long getHostIdValidationInterval();
	
	/**
	 * Server's UUID.
	 *
	 * @return the uuid
	 */
	public UUID getServerUuid();


	/**
	 * GLS server instance id.
	 *
	 * @return the server instance id
	 */
	public String getServerInstanceId();
	
	/**
	 * Gets the Enterprise id.
	 *
	 * @return the enterprise id
	 */
	public String getEnterpriseId();
	
	/**
	 * Gets the Tenant id.
	 *
	 * @return the tenant id
	 */
	public String getTenantId();
	
	/**
	 * Gets the Site id.
	 *
	 * @return the site id
	 */
	public String getSiteId();
	
	/**
	 * Gets the backup server host id.
	 *
	 * @return the backup server host id
	 */
	public HostId getBackupServerHostId();
	
	/**
	 * Hostid, set by the license server test
	 * 
	 * @return optional of hostid
	 */
	public Optional<HostId> getOverrideTestServerHostId();
	
	/**
	 * Optional configured host id.
	 *
	 * @return the configured host id
	 */
	public Optional<HostId> getConfiguredHostId();
	
	/**
	 * Brief server status interface http port.
	 *
	 * @return the http port
	 */
	public Port getHttpPort();
	
	/**
	 * Brief server status interface https port.
	 *
	 * @return the https port
	 */
	public Port getHttpsPort();

	/**
	 * Server rights ids list.
	 *
	 * @return the rights ids
	 */
	public List<ActivationId> getRightsIds();

	/**
	 * Initialize persistence service, loads
	 * default server instance data.
	 *
	 * @param db the db
	 */
	public void initPersistence(DbService db);

	/**
	 * Gets the database url.
	 *
	 * @param dir data directory to be used by db
	 * @return the database url
	 * @throws IOException 
	 */
	public String getDatabaseUrl(File dir) throws IOException;
	
	/**
	 * Indicates whether the virtual machine check is disabled.
	 */
	public boolean isVirtualMachineCheckDisabled();
	
	/**
	 * Indicates whether a database reset is requested.
	 */
	public boolean isResetDatabaseRequested();
	
	/**
	 * Indicates if performance logging is requested.
	 *
	 * @return true, if performance logging is requested
	 */
	public boolean isPerformanceLoggingRequested();
	
	/**
	 * Extended host id suffix used to trim the extended host id
	 *
	 * @return the extended host id suffix
	 */
	public String getExtendedHostIdSuffix();
	
	/**
	 * Server instance alias.
	 *
	 * @return the server instance alias
	 */
	public String getServerAlias();
	
	/**
	 * Using extended host id is enabled when available
	 *
	 * @return the extended host id enabled
	 */
	public boolean isExtendedHostIdEnabled();
	
	/**
	 * Indicates whether forced trusted storage reset is allowed.
	 *
	 * @return true, if successful
	 */
	public boolean isForceTSResetAllowed();
	
	/**
	 * Publisher defined host id policy.
	 *
	 * @return the pdh policy type
	 */
	public PdhPolicyType getPublisherDefinedHostIdPolicy();

	/**
	 * Period of heartbeat requests interval for the updates of server anchors.
	 * @return an integer value of heartbeat requests interval
	 */
	public int getRequestCounterToUpdateAnchors ();
	
	/**
	 * Time period between server anchors update.
	 * @return an integer value of time interval
	 */
	public int getTimeIntervalToUpdateAnchors ();
	
	/**
	 * Indicates whether synchronization compatibility mode is enabled.
	 *
	 * @return true, if compatibility mode is on
	 */
	@Override
	public boolean isSyncCompatbilityEnabled();
	
	/**
	 * Default bind breaking policy.
	 *
	 * @return the bind break policy
	 */
	public BindingPolicy getBindBreakPolicy ();
	
	/**
	 * Indicates whether sql logging is enabled.
	 *
	 * @return true, if sql logging is enabled
	 */
	public boolean isShowSqlEnabled();
	
	/**
	 * Gets the database connection pool size.
	 *
	 * @return the database connection pool size
	 */
	public int getDbPoolSize();
	
	/**
	 * Gets the database connection timeout.
	 *
	 * @return the database connection timeout
	 */
	public int getDbConnectionTimeout();

	/**
	 * Gets the slow database query alert threshold in milliseconds.
	 *
	 * @return the slow database query alert threshold
	 */
	public int getDbSlowQueryThreshold();
	
	/**
	 * Gets the password for REST requests from administrative clients
	 *
	 * @return the admin password
	 */
	public String getAdminPassword();

	/**
	 * Gets the password for REST requests from License Productions Tool clients
	 *
	 * @return the producer password
	 */
	public String getProducerPassword();
	
	/**
	 * Server instance is used by Integration Tests.
	 */
	public boolean isIntegrationBackupServer();
	
	/**
	 * Indicates whether analysis is enabled.
	 *
	 * @return true, if analysis is enabled
	 */
	public boolean isAnalyzeEnabled();
	
	/**
	 * Directory to copy native libraries to.
	 *
	 * @return the native directory
	 */
	public Optional<String> getNativeDirectory();
	
	/**
	 * Indicates whether correlation id override is configured.
	 * @return true, if correlation id override is configured.
	 */
	@Override
	public boolean isOverrideCorrelationIdConfigured(GlsServerInstance si);
	
	/**
	 * Indicates whether allow duplicate clients is configured.
	 * @return true, if client duplicates are allowed.
	 */
	@Override
	public boolean isAllowDuplicateClientsConfigured(GlsServerInstance si);

	/**
	 * Server host type property.
	 *
	 * @return the server host types
	 */
	public String getServerHostTypes();
	
	/**
	 * Retrieve last update interval for the servertime. Zero to disable the update.
	 * @param glsInstance the GLS instance
	 * @return time between updates in days (0 - no updates)
	 */
	@Override
	public int getLastServerTimeUpdateInterval(GlsServerInstance glsInstance);
}
