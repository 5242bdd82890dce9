package com.tellenix.glservice.configuration;

import com.tellenix.glservice.interfaces.configuration.GlsConfiguration;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.outgoing.ProxyDetails;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogLevel;
import com.tellenix.glservice.types.TypeConverter;
import com.tellenix.glservice.types.CheckoutScript;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;

/**
 * The database configurations manager
 */
public class AbstractDbConfiguration implements GlsConfiguration {
	private static final FormatLogger logger = FormatLogger.getLogger(AbstractDbConfiguration.class);
	
	protected DbService dbService;

	private static final String[] KEYS;

	static {
		String[] keys = new String[69];
		int count = decode("", '\f', 91, keys, 0);
		decode("", '\u001e', 97, keys, count);
		KEYS = keys;
	}

	/**
	 * Decodes the length-prefixed segments of the packed string into the target array.
	 *
	 * @return the next free index in the target array
	 */
	private static int decode(String packed, int firstLength, int key, String[] target, int index) {
		int[] mask = {6, 44, 65, 8, 53, 28, 123};
		int length = packed.length();
		int segmentLength = firstLength;
		int position = -1;
		if (length == 0) return index;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
			}
			target[index++] = new String(chars).intern();
			position += segmentLength;
			if (position >= length) {
				return index;
			}
			segmentLength = packed.charAt(position);
		}
	}

	protected AbstractDbConfiguration() {
		// no op
	}

	protected void setDbService(DbService dbService) {
		this.dbService = dbService;
	}

	/**
	 * Returns the GLS Logging Directory
	 *
	 * @return  String
	 */
	@Override
	public String getLoggingDirectory() {
		return getObjectValue(String.class, null, KEYS[28]);
	}
	
	
	/**
	 * Returns the GLS Logging threshold
	 *
	 * @return  LogLevel
	 */
	@Override
	public LogLevel getLoggingThreshold() {
		return getObjectValue(LogLevel.class, null, KEYS[23]);
	}

	/**
	 * Returns the Graylog host
	 *
	 * @return  String
	 */
	@Override
	public String getGraylogHost() {
		return getObjectValue(String.class, null, KEYS[47]);
	}

	/**
	 * Returns the Graylog threshold
	 *
	 * @return  LogLevel
	 */
	@Override
	public LogLevel getGraylogThreshold() {
		return getObjectValue(LogLevel.class, null, KEYS[40]);
	}
	
	
	/**
	 * Returns the local FNE LFS URL
	 *
	 * @return  String
	 */
	public String getLfsUrl() {
		return getObjectValue(String.class, null, KEYS[4]);
	}

	/**
	 * Returns whether the capability polling is enabled or not.
	 *
	 * @return  boolean
	 */

	public boolean isCapabilityPollingEnabled() {
		return getBooleanValue(null, KEYS[63]);
	}

	/**
	 * Returns the interval for polling the feature server for it's capabilities
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request.
	 * @return  int
	 */

	public int getCapabilityPollingInterval(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[49]);
	}

	/**
	 * Returns the number of attempts of polling the feature server for it's capabilities.
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request.
	 * @return  int
	 */

	public int getCapabilityPollingRetryCount(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[50]);
	}

	/**
	 * Returns the interval between polling retries to the feature server for fetching it's capabilities.
	 *
     * @param serverInstance - the associated GlsServerInstance for the request.
	 * @return  int
	 */

	public int getCapabilityPollingRetryInterval(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[6]);
	}

	/**
	 * Returns the default interval for which a client is considered alive without any communication activity with the
	 * GLS.
	 * 
	 * @return  int
	 */

	public int getClientExpiryInterval() {
		return getIntValue((GlsServerInstance)null, KEYS[8]);
	}

	/**
	 * Returns the Maximum Borrow Interval
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request.
	 * @return  int
	 */

	public int getBorrowIntervalMax(GlsServerInstance serverInstance) {
		int maxBorrowInterval = getIntValue(serverInstance, KEYS[14]);
		return maxBorrowInterval == TypeConverter.toInt(KEYS[3]) ? 0 : maxBorrowInterval;
	}

	/**
	 * Returns the Minimum Borrow Interval
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request.
	 * @return  int
	 */

	public int getBorrowIntervalMin(GlsServerInstance serverInstance) {
		int minBorrowInterval = getIntValue(serverInstance, KEYS[27]);
		return minBorrowInterval == TypeConverter.toInt(KEYS[46]) ? -1 : minBorrowInterval;
	}

	/**
	 * Returns the Sync Timeout
	 *
	 * @return  int
	 */

	public int getSyncTimeout() {
		return getIntValue((GlsServerInstance)null, KEYS[61]);
	}

	/**
	 * Returns the Sync Threads
	 *
	 * @return  integer
	 */

	public int getSyncThreads() {
		return getIntValue((GlsServerInstance)null, KEYS[26]);
	}

	/**
	 * Returns the Sync status
	 *
	 * @return  boolean
	 */

	public boolean isStartupSyncEnabled() {
		return getBooleanValue(null, KEYS[33]);
	}

	/**
	 * Returns the Sync batch size
	 *
     * @return  integer
	 */

	public int getSyncBatchSize() {
		return getIntValue((GlsServerInstance)null, KEYS[65]);
	}

	/**
	 * Returns the borrowing status
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public boolean isBorrowEnabled(GlsServerInstance serverInstance) {
		return getBooleanValue(serverInstance, KEYS[7]);
	}

	/**
	 * Returns true if sync is enabled for the given server instance, enterprise and tenant
	 *
	 * @param  serverInstanceId
	 * @param  enterpriseId
	 * @param  tenantId
	 * @return
	 */

	public boolean isSyncEnabledFor(String serverInstanceId, String enterpriseId, String tenantId) {

		return isFeatureEnabledFor(serverInstanceId, enterpriseId, tenantId, KEYS[19]);
	}

	/**
	 * Returns the Sync Repeat Interval
	 *
	 * @return
	 */

	public int getSyncRepeatInterval() {
		return getIntValue((GlsServerInstance)null, KEYS[29]);
	}

	/**
	 * Returns the closed server sync retry count
	 *
	 * @return
	 */

	public int getSyncRetryCount() {
		return getIntValue((GlsServerInstance)null, KEYS[37]);
	}

	/**
	 * Returns the closed server sync interval
	 *
	 * @return
	 */

	public int getSyncRetryInterval() {
		return getIntValue((GlsServerInstance)null, KEYS[25]);
	}

	/**
	 * Returns the initial sync delay
	 *
	 * @return
	 */

	public int getSyncInitialDelay() {
		return getIntValue((GlsServerInstance)null, KEYS[1]);
	}

	/**
	 * Returns the sync status
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
	 * @return
	 */

	public boolean isSyncEnabled(GlsServerInstance serverInstance) {
		return getBooleanValue(serverInstance, KEYS[22]);
	}

	/**
	 * Returns true if sync is enabled for this instance
	 *
	 * @param  instanceID
	 * @return
	 */

	public boolean isSyncEnabled(String instanceID) {
		if (instanceID != null) {
			GlsServerInstance serverInstance = dbService.findServerInstance(instanceID);
			if (serverInstance != null) {
				return getBooleanValue(serverInstance, KEYS[15]);
			}
		}
		return false;
	}

	public boolean isLfsSyncEnabled(GlsServerInstance serverInstance) {
		String lfsUrl = getLfsUrl();
		if (lfsUrl != null && !KEYS[9].equalsIgnoreCase(lfsUrl)) {
			return isSyncEnabled(serverInstance);
		}
		logger.trace(KEYS[20]);
		return false;
	}
	
	public boolean isLfsSyncEnabledFor(String instanceID) {
		if (instanceID != null) {
			GlsServerInstance serverInstance = dbService.findServerInstance(instanceID);
			if (serverInstance != null) {
				String lfsUrl = getLfsUrl();
				if (lfsUrl != null && !KEYS[31].equalsIgnoreCase(lfsUrl)) {
					return isSyncEnabled(serverInstance);
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if recovery is required for this instance
	 *
	 * @return
	 */

	public boolean isRecoveryRequired(GlsServerInstance serverInstance) {
		return getBooleanValue(serverInstance, KEYS[57]);
	}

	/**
	 * Returns true if sync recovery is enabled
	 *
	 * @return
	 */

	public boolean isSyncRecoveryEnabled() {
		return getBooleanValue((GlsServerInstance)null, KEYS[43]);
	}

	/**
	 * Returns true if checkout is allowed for this instance
	 *
     * @return
	 * @param  serverInstance - the associated GlsServerInstance for the request
	 */

	public boolean isCheckoutAllowed(GlsServerInstance serverInstance) {
		return getBooleanValue(serverInstance, KEYS[24]);
	}

	/**
	 * Returns the borrow limit for this server
	 *
	 * @param  serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public int getBorrowLimit(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[35]);
	}

	/**
	 * Returns the sync timeout in seconds
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public int getSyncTimeoutSeconds(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[34]);
	}

	/**
	 * Returns the expiration units
	 *
	 * @param  serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public SharedConstants.ExpirationUnits getExpirationUnits(GlsServerInstance serverInstance) {

		return getObjectValue(SharedConstants.ExpirationUnits.class, serverInstance, KEYS[56]);
	}

	/**
	 * Returns the max connections limit for this server
	 *
	 * @param  serverInstance - the associated GlsServerInstance for the request
     * @return
     */

	public int getMaxClients(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[64]);
	}

	/**
	 * Returns true if offline is allowed for this instance
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public boolean isOfflineAllowed(GlsServerInstance serverInstance) {
		return getBooleanValue(serverInstance, KEYS[67]);
	}

	/**
	 * Returns true if the GLS serves the product's license server requests.
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request.
	 * @return - Returns true if the license server is enabled.
	 */
	public boolean isLicenseServerEnabled(GlsServerInstance serverInstance) {
		return getBooleanValue(serverInstance, KEYS[59]);
	}

	/**
	 * Returns true if Virtual server is allowed for this instance
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public boolean isVirtualServerAllowed(GlsServerInstance serverInstance) {
		return getBooleanValue(serverInstance, KEYS[52]);
	}

	/**
	 * Returns true if https HostVerify is enabled
	 *
	 * @return
	 */

	public boolean getHttpsHostVerifyEnabled() {
		return true;
	}

	/**
	 * Returns true if https self-signed certificates are enabled
	 *
	 * @return
	 */

	public boolean getHttpsSelfSignedEnabled() {
		return false;
	}

	/**
	 * Returns true if FNE compatibility is enabled
	 *
	 * @return
	 */

	public boolean isSyncCompatbilityEnabled() {
		return getBooleanValue(null, KEYS[54]);
	}

	/**
	 * Returns whether the maintenance is enabled or not for the instance.
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
	 * @return  boolean
	 */
	public boolean isMaintenanceEnabled(GlsServerInstance serverInstance) {
		return getBooleanValue(serverInstance, KEYS[44]);
	}

	/**
	 * Returns the max_sessions for this instance
	 *
	 * @param  serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public int getMaxSessions(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[68]);
	}

	/**
	 * Returns the sync port for this instance
	 *
	 * @param  serverInstance - the associated GlsServerInstance for the request
	 * @return
     */
	public int getSyncPort(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[10]);
	}

	/**
	 * Returns the server license port for this instance
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return  int
	 */

	public int getServerPort(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[2]);
	}

	/**
	 * Returns the Lease Renewal window for this instance
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return  int
	 */

	public int getLeaseDuration(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[17]);
	}

	/**
	 * Returns the sync url if applicable.
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return  String
	 */

	public String getSyncUrl(GlsServerInstance serverInstance) {
		return getObjectValue(String.class, serverInstance, KEYS[5]);
	}

	/**
	 * Returns the user-configured server name
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return  String
	 */
	public String getServerName(GlsServerInstance serverInstance) {
		return getObjectValue(String.class, serverInstance, KEYS[62]);
	}

	/**
	 * Returns the host component of the server.
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return  String
	 */
	public String getServerHost(GlsServerInstance serverInstance) {
		return getObjectValue(String.class, serverInstance, KEYS[32]);
	}

	/**
	 * Returns the maintenance interval.
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return  int
	 */
	public int getMaintenanceInterval(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[51]);
	}

	/**
	 * Returns true if ha is enabled
	 *
	 * @return
	 */

	public boolean isHaEnabled() {
		return getBooleanValue(null, KEYS[18]);
	}

	/**
	 * Returns true if audit is enabled
	 *
	 * @return
	 */

	public boolean isAuditEnabled() {
		return getBooleanValue(null, KEYS[30]);
	}

	/**
	 * Returns true if sync debug is enabled
	 *
	 * @return
	 */

	public boolean isSyncDebugEnabled() {
		return getBooleanValue(null, KEYS[39]);
	}

	/**
	 * Returns the server retry backoff
	 *
	 * @return
	 */

	public int getSyncBackoffSeconds(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[45]);
	}

	/**
	 * Returns the default tenant
	 *
	 * @return
	 */

	public String getDefaultEnterpriseId() {
		return getObjectValue(String.class, null, KEYS[38]);
	}

	/**
	 * Returns the renewal status
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public boolean isRenewalEnabled(GlsServerInstance serverInstance) {
		return getBooleanValue(serverInstance, KEYS[16]);
	}

	/**
	 * Returns the secure setting
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public boolean isSecureChannelEnabled(GlsServerInstance serverInstance) {
		return getBooleanValue(serverInstance, KEYS[58]);
	}

	/**
	 * Returns the license file path
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public String getLicenseFilePath(GlsServerInstance serverInstance) {
		return getObjectValue(String.class, serverInstance, KEYS[11]);
	}

	/**
	 * Returns the certificate path
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public String getCertificatePath(GlsServerInstance serverInstance) {
		return getObjectValue(String.class, serverInstance, KEYS[36]);
	}

	/**
	 * Returns the keystore path
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public String getKeyStorePath(GlsServerInstance serverInstance) {
		return getObjectValue(String.class, serverInstance, KEYS[13]);
	}

	/**
	 * Returns true if auditlog is allowed for this instance
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public boolean isAuditLogEnabled(GlsServerInstance serverInstance) {
		return getBooleanValue(serverInstance, KEYS[55]);
	}

	/**
	 * Returns the timeout in milliseconds
	 *
	 * @param serverInstance - the associated GlsServerInstance for the request
     * @return
	 */

	public long getTimeoutMillis(GlsServerInstance serverInstance) {
		return getIntValue(serverInstance, KEYS[0]);
	}

	private <T> T getObjectValue(Class<T> clazz, GlsServerInstance serverInstance, String key) {
		try {
			return (T) dbService.getConfigValue(clazz, serverInstance, key);
		} catch (FlxException e) {
			throw new RuntimeException(e);
		}
	}

	private int getIntValue(GlsServerInstance serverInstance, String key) {
		try {
			return dbService.getIntConfigValue(serverInstance, key);
		} catch (FlxException e) {
			throw new RuntimeException(e);
		}
	}

	private boolean getBooleanValue(GlsServerInstance serverInstance, String key) {
		try {
			return dbService.getBooleanConfigValue(serverInstance, key);
		} catch (FlxException e) {
			throw new RuntimeException(e);
		}
	}

	private boolean isFeatureEnabledFor(String serverInstanceId, String enterpriseId, String tenantId, String key) {
		try {
			return dbService.isConfigEnabled(serverInstanceId, enterpriseId, tenantId, key);
		} catch (FlxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Checkout scripts are not provided by this configuration; always returns null.
	 */
	public CheckoutScript getCheckoutScript(GlsServerInstance serverDetails) {
		return null;
	}

	public ProxyDetails getProxyDetails() {
		return null;
	}

	/**
	 * Returns true if a checkout request is allowed to be sent to the backup BE.
	 * This requires that:
	 * 
	 * <ol>
	 * <li>Primary checkout is allowed.</li>
	 * <li>Sync is not enabled for the instance.</li>
	 * </ol>
	 * 
	 * @param instance - The server instance.
	 * @return {@code true} if backup checkout is allowed to send a checkout request to
	 *         backup BE.
	 */
	public boolean isBackupSyncAllowed(GlsServerInstance instance) {
		return isPrimaryCheckoutAllowed(instance) ? !isSyncEnabled(instance) : false;
	}

	/**
	 * Returns true if a checkout request is allowed to be sent to the primary BE.
	 * This is always the case for a backup instance; otherwise recovery must not
	 * be required.
	 * 
	 * @param instance - The server instance.
	 * @return {@code true} if primary checkout is allowed to send a checkout
	 *         request to primary BE.
	 */
	public boolean isPrimaryCheckoutAllowed(GlsServerInstance instance) {
		return instance.getFailOverRole() == SharedConstants.FailOverRole.BACKUP ? true : !isRecoveryRequired(instance);
	}

	public boolean isTenantAware(GlsServerInstance serverDetails) {
		return getBooleanValue(serverDetails, KEYS[66]);
	}

	/**
	 * Returns the number of times a checkout request is retried to the server.
	 * 
	 * @param serverDetails - the associated GlsServerInstance for the request
	 * @return int - number of times server is retried.
	 */
	public int getRetryLimit(GlsServerInstance serverDetails) {
		return getIntValue(serverDetails, KEYS[21]);
	}

	/**
	 * Returns the Lease Renewal Interval
	 *
	 * @param serverDetails - the associated GlsServerInstance for the request.
	 * @return  int | Returns the time between lease renewal.
	 */
	public int getLeaseRenewalInterval(GlsServerInstance serverDetails) {
		return getIntValue(serverDetails, KEYS[42]);
	}

	/**
	 * Returns the default timezone for tenants
	 * @param serverDetails - the associated GlsServerInstance for the request
	 * @return
	 */
	public String getDefaultTimezone(GlsServerInstance serverDetails) {
		return getObjectValue(String.class, serverDetails, KEYS[48]);
	}

	/**
	 * Returns whether correlation Id override with last_server_time is configured or not
	 * @param serverDetails - the associated GlsServerInstance for the request
	 * @return
     */
	public boolean isOverrideCorrelationIdConfigured(GlsServerInstance serverDetails) {
		return getBooleanValue(serverDetails, KEYS[60]);
	}

    /**
     * Returns whether duplicate clients are allowed or not
     * @param serverInstance - the associated GlsServerInstance for the request
     * @return
     */
    public boolean isAllowDuplicateClientsConfigured(GlsServerInstance serverInstance) {
       return getBooleanValue(serverInstance,KEYS[12]);
    }

	/**
	 * Returns the interval in seconds after which the last server time will be updated synchronously
	 * @param serverInstance - the associated GlsServerInstance for the request
	 * @return
	 */
	public int getLastServerTimeUpdateInterval(GlsServerInstance serverInstance) {
		int lastServerTimeUpdateInterval =
				getIntValue(serverInstance,KEYS[41]);
		return lastServerTimeUpdateInterval == TypeConverter.toInt(KEYS[53])
				? 0 : lastServerTimeUpdateInterval;
	}
}
