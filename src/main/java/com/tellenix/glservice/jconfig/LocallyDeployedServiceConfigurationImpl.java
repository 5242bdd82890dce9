/*
 * Supplies the locally deployed license server's configuration. It answers the service, server and
 * licensing configuration interfaces from three sources: the publisher configuration and
 * command-line options held in static fields, the base class's values once persisted, and fixed
 * defaults. setCmdlineOptions must run first, since the constructor and most getters read those
 * static fields. initPersistence then copies each publisher setting into the database service
 * scope and sets configPersisted, after which the switching getters defer to the base class.
 * Setting names and messages come from a string table built once in the static initializer, and
 * proxy details are read live from system properties by a nested class.
 */
package com.tellenix.glservice.jconfig;

import com.tellenix.glservice.IdGenerator;
import com.tellenix.glservice.PublisherConfiguration;
import com.tellenix.glservice.configuration.BaseConfiguration;
import com.tellenix.glservice.db.H2DatabaseProperties;
import com.tellenix.glservice.configuration.VersionInfoImpl;
import com.tellenix.glservice.interfaces.configuration.LicensingConfiguration;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration2;
import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.interfaces.configuration.VersionInfo;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.outgoing.ProxyDetails;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogLevel;
import com.tellenix.glservice.main.CmdlineOptions;
import com.tellenix.glservice.ConfigOverrides;
import com.tellenix.glservice.types.BindingPolicy;
import com.tellenix.glservice.types.PdhPolicyType;
import com.tellenix.glservice.types.CheckoutScript;
import com.tellenix.glservice.types.Port;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.bs.service.ConfigService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.security.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Implementaion of ServiceConfiguration backed by a PublisherConfiguration instance
 * plus necessary extra parameters communicated at runtime
 */
@Profile("lls")
public class LocallyDeployedServiceConfigurationImpl extends BaseConfiguration implements ServiceConfiguration,
		ServerConfiguration, ServerConfiguration2, LicensingConfiguration {
	
	private static final FormatLogger logger = FormatLogger.getLogger(LocallyDeployedServiceConfigurationImpl.class);

	/**
	 * Shared by every instance and by the static helpers; only setCmdlineOptions assigns it,
	 * together with cmdlineOptions.
	 */
	private static PublisherConfiguration publisherConfiguration = null;
	/**
	 * Assigned by loaded after Spring finishes injection, so instance() returns null until the
	 * bean is fully wired.
	 */
	private static ServiceConfiguration instance = null;
	/**
	 * Assigned as soon as the constructor runs, before injection completes, so startupInstance()
	 * is available earlier than instance() but may return an object whose override field is not
	 * yet set.
	 */
	private static ServiceConfiguration startupInstance = null;
	private static CmdlineOptions cmdlineOptions = null;
	/**
	 * Only ever set to true, by setCmdlineOptions when the URL setting starts with the prefix at
	 * strings[66]; both HTTPS getters require it.
	 */
	private static boolean httpsEnabled = false;
	
	/*
	 * Until the configuration has been persisted, values are read from the
	 * publisher configuration instead of the stored configuration
	 */
	private boolean configPersisted;
	/**
	 * Cached by getServerUuid; while the publisher configuration has no value it stays null and is
	 * read again on the next call.
	 */
	private UUID serverUuid = null;
	private String serverInstanceId = null;

	/**
	 * Seeded once from the command line by the constructor and held in atomic references, so a
	 * thread reading the host id sees a complete value.
	 */
	private AtomicReference<HostId> activeHostId = new AtomicReference<>();
	private AtomicReference<HostId> backupHostId = new AtomicReference<>();
	
	private Optional<HostId> configuredHostId = Optional.empty();
	
	/**
	 * Injected by Spring after construction, so it is still null inside the constructor; used by
	 * the capability-polling disable check and the test host-id override.
	 */
	@Autowired
	private ConfigOverrides override;

	/**
	 * Set to 24 by the static initializer before the table is built; read through getModeValue.
	 */
	private static int mode;
	private static final String[] strings;

	/*
	 * Decodes the table of configuration keys and messages.
	 */
	static {
		// Builds the table that every setting name and message below is looked up from. Each
		// source is read as a series of chunks: the first length is given, and each later length
		// is the character just after the previous chunk. Every character is XORed with the key
		// XORed with one of seven masks chosen by its position modulo 7, and the resulting string
		// is interned into the next slot. When the first source runs out, the loop switches once
		// to a second source with its own first length and key, then stops.
		String[] decoded = new String[162];
		int count = 0;
		// Runs at class load, so getModeValue returns 24 until setMode is called again.
		setMode(24);
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0014';
		int position = -1;
		int key = 100;
		boolean lastBlock = false;
		while (encodedLength > 0) {
			position++;
			// position starts at -1 and is incremented before each read, so the first chunk begins
			// at index 0 and every later chunk begins just past its length character.
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 83;
					break;
				case 1:
					mask = 54;
					break;
				case 2:
					mask = 11;
					break;
				case 3:
					mask = 29;
					break;
				case 4:
					mask = 118;
					break;
				case 5:
					mask = 2;
					break;
				default:
					mask = 78;
					break;
				}
				// For example, at index 8 the mask is that of index 1 (8 mod 7 = 1), which is 54,
				// and with key 100 each such character is XORed with 100 ^ 54 = 82.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// Moves position onto the character right after the chunk; while that is still inside
			// the source, it holds the next chunk's length, and the loop's increment then steps
			// past it.
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			// Stops after the second source; after the first, falls through to switch sources.
			if (lastBlock) {
				break;
			}
			encoded = "";
			encodedLength = ""
					.length();
			// Resets for the second source: first chunk length 38 ('&'), key 57, and position back
			// to -1 so the same increment lands on index 0.
			chunkLength = '&';
			position = -1;
			key = 57;
			lastBlock = true;
		}
		strings = decoded;
	}

	/**
	 * Requires setCmdlineOptions to have run, since it reads the static options. The active and
	 * backup host ids are copied once here, so replacing the options later does not change them.
	 */
	public LocallyDeployedServiceConfigurationImpl() {
		this.activeHostId.set(cmdlineOptions.getActiveHostId());
		this.backupHostId.set(cmdlineOptions.getBackupServerId());		
		startupInstance = this;
	}
	
	/**
	 * Spring calls this after field injection, so instance() only ever exposes an object whose
	 * override field is set.
	 */
	@PostConstruct
	private void loaded() {
		instance = this;
	}

	public static ServiceConfiguration instance() {
		return instance;
	}
	
	public static ServiceConfiguration startupInstance() {
		return startupInstance;
	}

	/**
	 * Copies each listed publisher setting into the database's service scope, then switches the
	 * getters over to the base class's values. Change notification is deferred during the copy and
	 * resumed afterwards. Each helper catches and logs its own failure, so one failing key neither
	 * stops the remaining keys nor prevents configPersisted from being set.
	 */
	public void initPersistence(DbService dbService) {
		setDbService(dbService);
	    setDeferredNotification(dbService, true);
		persistConfigLevel(dbService, strings[21]);
		persistConfigString(dbService, strings[118]);
		persistConfigLevel(dbService, strings[64]);
		persistConfigString(dbService, strings[62]);
		persistConfigString(dbService, strings[121]);
		
		persistConfigNumeric(dbService, strings[65]);
		persistConfigInterval(dbService, strings[28]);
		persistConfigInterval(dbService, strings[144]);
		
		persistConfigBoolean(dbService, strings[17]);
		persistConfigBoolean(dbService, strings[29]);

		persistConfigInterval(dbService, strings[4]);

 		persistConfigNumeric(dbService, strings[154]);
		String[] ullsPrefixes = UllsConfiguration.getPrefixes();
		persistConfigInterval(dbService, strings[112]);		
		persistConfigNumeric(dbService, strings[42]);

		persistConfigNumeric(dbService, strings[36]);
		
		persistConfigInterval(dbService, strings[95]);
		persistConfigBoolean(dbService, strings[94]);
		persistConfigBoolean(dbService, strings[46]);

		persistConfigInterval(dbService, strings[85]);
		persistConfigBoolean(dbService, strings[41]);
		persistConfigBoolean(dbService, strings[18]);

		persistConfigNumeric(dbService, strings[89]);
		persistConfigInterval(dbService, strings[145]);
		persistConfigInterval(dbService, strings[59]);
		persistConfigGranularity(dbService, strings[111]);
		persistConfigInterval(dbService, strings[139]);
		persistConfigInterval(dbService, strings[48]);
		persistConfigInterval(dbService, strings[156]);
		persistConfigInterval(dbService, strings[32]);
		persistConfigInterval(dbService, strings[109]);

		persistConfigBoolean(dbService, strings[86]);
		persistConfigBoolean(dbService, strings[45]);
		persistConfigPdhPolicy(dbService, strings[49]);
		persistConfigString(dbService, strings[96]);
		persistConfigBoolean(dbService, strings[74]);
		persistOptionalConfigString(dbService, strings[151]);
		persistOptionalConfigString(dbService, strings[98]);
		persistOptionalConfigString(dbService, strings[82]);
        persistOptionalConfigString(dbService, strings[75]);
        persistConfigBoolean(dbService, strings[133]);
        persistConfigBoolean(dbService, strings[159]);
        persistConfigBoolean(dbService, strings[78]);
        persistConfigInterval(dbService, strings[157]);
        persistConfigString(dbService, strings[60]);
        persistConfigBoolean(dbService, strings[87]);
        persistConfigBoolean(dbService, strings[1]);
        persistConfigString(dbService, strings[71]);
        persistConfigBoolean(dbService, strings[25]);
        persistConfigBoolean(dbService, strings[55]);
        persistConfigInterval(dbService, strings[115]);

        // Set only after every key has been attempted; from here on, the switching getters return
        // the base class's values instead of the publisher configuration's.
        configPersisted = true;
        setDeferredNotification(dbService, false);
		if (H2DatabaseProperties.isEnabled()) {
			UllsConfiguration.setPrefixes(new String[4]);
		}
	}

    /**
     * Wraps the database call so that a failure is logged, naming whether deferral was being
     * turned on or off, and initPersistence carries on.
     */
    private void setDeferredNotification(DbService dbService, boolean value) {
        try {
            dbService.setDeferredNotification(value);
        } catch (FlxException e) {
            getLogger().error(strings[104] +
                (value ? strings[69] : strings[134]) +
                strings[147], e);
        }
    }

	/**
	 * Stores the value as read, null included; any failure is logged with the key name.
	 */
	private void persistConfigString(DbService dbService, String propertyName) {
		try {
			dbService.storeConfig(ConfigService.SERVICE_SCOPE, propertyName, publisherConfiguration.getString(propertyName));
		} catch (Exception e) {
		    getLogger().error(strings[14] + propertyName, e);
		}
	}

	/**
	 * Unlike persistConfigString, skips keys whose value is null, so an absent optional setting
	 * gets no stored entry at all.
	 */
	private void persistOptionalConfigString(DbService dbService, String propertyName) {
		try {
			if (publisherConfiguration.getString(propertyName) != null) {
				dbService.storeConfig(ConfigService.SERVICE_SCOPE, propertyName, publisherConfiguration.getString(propertyName));
			}
		} catch (Exception e) {
			getLogger().error(strings[126] + propertyName, e);
		}
	}

	private void persistConfigNumeric(DbService dbService, String propertyName) {
		try {
			dbService.storeConfig(ConfigService.SERVICE_SCOPE, propertyName, publisherConfiguration.getInt(propertyName));
		} catch (Exception e) {
		    getLogger().error(strings[126] + propertyName, e);
		}
	}

	private void persistConfigBoolean(DbService dbService, String propertyName) {
		try {
			dbService.storeConfig(ConfigService.SERVICE_SCOPE, propertyName, publisherConfiguration.getBoolean(propertyName));
		} catch (Exception e) {
              getLogger().error(strings[126] + propertyName, e);
		}
	}

	private void persistConfigInterval(DbService dbService, String propertyName) {
		try {
			dbService.storeConfig(ConfigService.SERVICE_SCOPE, propertyName, publisherConfiguration.getInterval(propertyName));
		} catch (Exception e) {
		    getLogger().error(strings[126] + propertyName, e);
		}
	}

	/**
	 * Objects.toString with a null default stores null, not the text "null", when no level is
	 * configured; otherwise it stores the level's string form.
	 */
	private void persistConfigLevel(DbService dbService, String propertyName) {
		try {
			dbService.storeConfig(ConfigService.SERVICE_SCOPE, propertyName, Objects.toString(publisherConfiguration.getLogLevel(propertyName), null));
		} catch (Exception e) {
		    getLogger().error(strings[126] + propertyName, e);
		}
	}

	private void persistConfigGranularity(DbService dbService, String propertyName) {
		try {
			dbService.storeConfig(ConfigService.SERVICE_SCOPE, propertyName, publisherConfiguration.getGranularity(propertyName));
		} catch (Exception e) {
            getLogger().error(strings[126] + propertyName, e);
		}
	}

	private void persistConfigPdhPolicy(DbService dbService, String propertyName) {
		try {
			dbService.storeConfig(ConfigService.SERVICE_SCOPE, propertyName, publisherConfiguration.getPdhPolicy(propertyName));
		} catch (Exception e) {
		    getLogger().error(strings[126] + propertyName, e);
		}
	}

	/**
	 * Returns an SLF4J logger for this class, separate from the static FormatLogger; the
	 * persistence helpers log through it.
	 */
	private Logger getLogger() {
		return LoggerFactory.getLogger(LocallyDeployedServiceConfigurationImpl.class);
	}

	/**
	 * Keeps only the file-name part of the configured path: for /var/log/access.log this returns
	 * access.log. The setting must be present, since the File constructor rejects null.
	 */
	public String getAccessLogPath() {
		return new File(publisherConfiguration.getString(strings[142])).getName();
	}

	public String getLoggingXmlPath() {
		return publisherConfiguration.getString(strings[72]);
	}

	@Override
	public byte[] getIdentity() {
		return publisherConfiguration.getIdentity();
	}

	@Override
	public String getTrustedStoragePath() {
		return getTrustedStoragePathImpl();
	}

	public long getHostIdValidationInterval() {
		return publisherConfiguration.getInterval(strings[140]);
	}
	
	@Override
    public int getClientExpiryInterval() {
	    // Before initPersistence completes, the value comes from the publisher configuration;
	    // afterwards it comes from the base class. Every other getter that tests configPersisted
	    // follows the same switch.
	    if (!configPersisted) {
	        return publisherConfiguration.getInterval(strings[51]);
	    } else {
	        return super.getClientExpiryInterval();
	    }
    }

    @Override
    public int getBorrowIntervalMax(GlsServerInstance glsServerInstance) {
        if (!configPersisted) {
            return publisherConfiguration.getInterval(strings[26]);
        } else {
            return super.getBorrowIntervalMax(glsServerInstance);
        }
    }
	
	@Override
    public int getMaintenanceInterval(GlsServerInstance glsServerInstance) {
        if (!configPersisted) {
            return publisherConfiguration.getInterval(strings[37]);
        } else {
            return super.getMaintenanceInterval(glsServerInstance);
        }
    }

	@Override
	public UUID getServerUuid() {
		if (serverUuid == null) {
			serverUuid = publisherConfiguration.getUuid(strings[100]);
		}
		return serverUuid;
	}
	
	@Override
	public String getServerInstanceId() {
		// Falls back to a generated id when the setting is absent. The id is cached on this
		// object, so it stays stable for the object's life, but this method does not store it
		// anywhere.
		if (serverInstanceId == null) {
			serverInstanceId = publisherConfiguration.getString(strings[54]);
			if (serverInstanceId == null) {
				serverInstanceId = IdGenerator.generateId();
			}
		}
		return serverInstanceId;
	}

	@Override
	public String getEnterpriseId() {
		return publisherConfiguration.getString(strings[12]);
	}
	
	@Override
	public String getTenantId() {
		String tenantId = publisherConfiguration.getString(strings[106]);
		
		// Null becomes the empty string, so this getter never returns null.
		if (tenantId == null) {
			tenantId = "";
		}
		
		return tenantId;
	}
	
	@Override
	public String getSiteId() {
		return publisherConfiguration.getString(strings[92]);
	}

	@Override
	public HostId getBackupServerHostId() {
		return backupHostId.get();
	}

	public Port getHttpPort() {
		return cmdlineOptions.getListeningPort();
	}

	public Port getHttpsPort() {
		return cmdlineOptions.getTlsListeningPort();
	}

	public Optional<HostId> getOverrideTestServerHostId() {
		return override.findValue(null, cmdlineOptions.getOverrideHostId());
	}

	/**
	 * Reads the command line on each call rather than the configuredHostId field; empty when no
	 * active host id was given.
	 */
	public Optional<HostId> getConfiguredHostId() {
		return Optional.ofNullable(cmdlineOptions.getActiveHostId());
	}

	@Override
	public List<ActivationId> getRightsIds() {
		return cmdlineOptions.getActivationIds();
	}

	@Override
    public String getLoggingDirectory() {
        if (!configPersisted) {
            return publisherConfiguration.getString(strings[120]);
        } else {
            return super.getLoggingDirectory();
        }
    }

	@Override
	public LogLevel getLoggingThreshold() {
        if (!configPersisted) {
            return publisherConfiguration.getLogLevel(strings[70]);
        } else {
            return super.getLoggingThreshold();
        }
	}
	
	@Override
    public String getGraylogHost() {
        if (!configPersisted) {
            return publisherConfiguration.getString(strings[53]);
        } else {
            return super.getGraylogHost();
        }
    }

    @Override
    public LogLevel getGraylogThreshold() {
        if (!configPersisted) {
            return publisherConfiguration.getLogLevel(strings[27]);
        } else {
            return super.getGraylogThreshold();
        }
    }

	@Override
    public boolean isCapabilityPollingEnabled() {
        // The overrides lookup is seeded with the command-line disable flag and defaults to false.
        // A present true turns polling off whatever either configuration says; otherwise the usual
        // persisted switch applies.
        Optional<Boolean> value = override.findValueOrDefault(null, cmdlineOptions.isCapabilityPollingDisabled(), false);	    
	    if (value.isPresent() && value.get() == true) {
	        return false;
	    }
	    if (!configPersisted) {
            return publisherConfiguration.getBoolean(strings[129]);
        } else {
            return super.isCapabilityPollingEnabled();
        }
	}

	@Override
    public int getCapabilityPollingInterval(GlsServerInstance glsServerInstance) {
        if (!configPersisted) {
            return publisherConfiguration.getInterval(strings[107]);
        } else {
            return super.getCapabilityPollingInterval(glsServerInstance);
        }
    }

    @Override
    public int getCapabilityPollingRetryCount(GlsServerInstance glsServerInstance) {
        if (!configPersisted) {
            return publisherConfiguration.getInt(strings[148]);
        } else {
            return super.getCapabilityPollingRetryCount(glsServerInstance);
        }
    }
	
	@Override
    public int getCapabilityPollingRetryInterval(GlsServerInstance glsServerInstance) {
        if (!configPersisted) {
            return publisherConfiguration.getInterval(strings[34]);
        } else {
            return super.getCapabilityPollingRetryInterval(glsServerInstance);
        }
    }

	@Override
	public String getLfsUrl() {
        // Uses the same disable check as isCapabilityPollingEnabled. When polling is disabled, the
        // URL becomes the fixed table entry, and isFneSyncConfigured and getPrimaryServerUri see
        // that entry as well.
        Optional<Boolean> value = override.findValueOrDefault(null, cmdlineOptions.isCapabilityPollingDisabled(), false);	    
        if (value.isPresent() && value.get() == true) {
	        return strings[83];
	    }
        if (!configPersisted) {
            return publisherConfiguration.getString(strings[152]);
        } else {
            return super.getLfsUrl();
        }
	}
	
	@Override
    public boolean isSyncEnabled(GlsServerInstance glsServerInstance) {
        if (!configPersisted) {
            return publisherConfiguration.getBoolean(strings[141]);
        } else {
            return super.isSyncEnabled(glsServerInstance);
        }
	}

    @Override
    public boolean isSyncEnabled(String instanceID) {
        if (!configPersisted) {
            return publisherConfiguration.getBoolean(strings[141]);
        } else {
            return super.isSyncEnabled(instanceID);
        }
    }

    @Override
    public boolean isSyncRecoveryEnabled() {
        if (!configPersisted) {
            return publisherConfiguration.getBoolean(strings[132]);
        } else {
            return super.isSyncRecoveryEnabled();
        }
    }

    @Override
    public int getSyncThreads() {
        if (!configPersisted) {
            return publisherConfiguration.getInt(strings[31]);
        } else {
            return super.getSyncThreads();
        }
    }

    @Override
    public int getSyncRepeatInterval() {
        if (!configPersisted) {
            return publisherConfiguration.getInterval(strings[33]);
        } else {
            return super.getSyncRepeatInterval();
        }
    }

    @Override
    public int getSyncRetryCount() {
        if (!configPersisted) {
            return publisherConfiguration.getInt(strings[102]);
        } else {
            return super.getSyncRetryCount();
        }
    }

    @Override
    public int getSyncRetryInterval() {
        if (!configPersisted) {
            return publisherConfiguration.getInterval(strings[114]);
        } else {
            return super.getSyncRetryInterval();
        }
    }

    @Override
    public int getSyncInitialDelay() {
        if (!configPersisted) {
            return publisherConfiguration.getInterval(strings[39]);
        } else {
            return super.getSyncInitialDelay();
        }
    }

	/**
	 * Always read from the publisher configuration. The instance argument is ignored, which is why
	 * toString passes null.
	 */
	public boolean isVirtualServerAllowed(GlsServerInstance glsServerInstance) {
		return publisherConfiguration.getBoolean(strings[80]);
	}
	
	@Override
	public boolean isVirtualMachineCheckDisabled() {
		return publisherConfiguration.getBoolean(strings[73]);
	}

	/**
	 * Needs both httpsEnabled from setCmdlineOptions and the command-line flag. For example, with
	 * host verification requested but a URL that lacks the prefix, this returns false.
	 */
	public boolean getHttpsHostVerifyEnabled() {
		return httpsEnabled && cmdlineOptions.getSslHostVerify();
	}

	public boolean getHttpsSelfSignedEnabled() {
		return httpsEnabled && cmdlineOptions.getSslSelfSignedEnabled();
	}
	
	@Override
	public String getDatabaseUrl(File dbpath) throws IOException {
		return cmdlineOptions.getDatabaseProperties().constructURL(dbpath);
	}
	
	@Override
	public boolean isResetDatabaseRequested() {
		return cmdlineOptions.isResetDatabaseRequested();
	}

	/**
	 * Null unless extended host ids are enabled in the publisher configuration; in that case it
	 * returns the command line's suffix.
	 */
	public String getExtendedHostIdSuffix() {
		String result = null;
		if (isExtendedHostIdEnabled()) {
			result = cmdlineOptions.getExtendedHostIdSuffix();
		}
		return result;
	}

	@Override
	public boolean isExtendedHostIdEnabled() {
		return publisherConfiguration.getBoolean(strings[124]);
	}
	
	@Override
	public String getServerAlias() {
		return cmdlineOptions.getServerAlias();
	}
	
	public PdhPolicyType getPublisherDefinedHostIdPolicy() {
		return publisherConfiguration.getPdhPolicy(strings[9]);
	}
	
	@Override
	public int getRequestCounterToUpdateAnchors() {
		return publisherConfiguration.getInt(strings[136]);
	}

	@Override
	public int getTimeIntervalToUpdateAnchors() {
		return publisherConfiguration.getInterval(strings[93]);
	}

    @Override
    public boolean isForceTSResetAllowed() {
        return publisherConfiguration.getBoolean(strings[58]);
    }

	public String getServerHostTypes() {
		return publisherConfiguration.getString(strings[13]);
	}
	
	/**
	 * Builds a single line of labels and values by calling the getters in order, so the output
	 * reflects the persisted switch at the time of the call. Null instance arguments select the
	 * server-wide values. Pool, password, storage and identity entries go through the base class's
	 * describe methods rather than the getters.
	 */
	@Override
	public String toString() {
		String[] ullsPrefixes = UllsConfiguration.getPrefixes();
		String result = new StringBuilder()
				.append(strings[161]).append(getAccessLogPath())
				.append(strings[158]).append(getTrustedStoragePath())
				.append(strings[57]).append(isVirtualServerAllowed(null))
				.append(strings[119]).append(getHostIdValidationInterval())
				.append(strings[6]).append(getClientExpiryInterval())
				.append(strings[52]).append(getBorrowIntervalMax(null))
				.append(strings[79]).append(getLfsUrl())
				.append(strings[23]).append(describeHeartbeatInterval())
				.append(strings[149]).append(getSyncThreads()) 
				.append(strings[84]).append(getSyncRepeatInterval())
				.append(strings[24]).append(getSyncRetryCount())
				.append(strings[150]).append(getSyncRetryInterval())
				.append(strings[155]).append(getSyncInitialDelay())
				.append(strings[67]).append(isSyncEnabled((GlsServerInstance)null))
				.append(strings[63]).append(isSyncCountingEnabled(null))
				.append(strings[128]).append(isCapabilityPollingEnabled())
				.append(strings[137]).append(getCapabilityPollingInterval(null))
				.append(strings[143]).append(getCapabilityPollingRetryCount(null))
				.append(strings[116]).append(getCapabilityPollingRetryInterval(null))
				.append(strings[68]).append(getLoggingThreshold())
				.append(strings[40]).append(getServerUuid())
				.append(strings[19]).append(getServerInstanceId())
				.append(strings[0]).append(getEnterpriseId())
				.append(strings[76]).append(getTenantId())
				.append(strings[38]).append(getSiteId())
				.append(strings[153]).append(getHttpPort())
				.append(strings[88]).append(getHttpsPort())
				.append(strings[90]).append(getOverrideTestServerHostId())
				.append(strings[91]).append(getHttpsHostVerifyEnabled())
				.append(strings[103]).append(getHttpsSelfSignedEnabled())
				.append(strings[16]).append(describeDbPoolSize())
				.append(strings[44]).append(describeDbConnectionTimeout())
				.append(strings[11]).append(describeDbSlowQueryThreshold())
				.append(strings[123]).append(describeDbTuning())
				.append(strings[105]).append(describeProducerPassword())
				.append(strings[8]).append(describeAdminPassword())
				.append(strings[43]).append(describeTrustedStorage())
				.append(strings[77]).append(describeIdentity())
				.append(strings[50]).append(isResetDatabaseRequested())
				.append(strings[56]).append(getExtendedHostIdSuffix())
				.append(strings[138]).append(isExtendedHostIdEnabled())
				.append(strings[61]).append(getServerAlias())
				.append(strings[108]).append(isForceTSResetAllowed())
				.append(strings[47]).append(getMaintenanceInterval(null))
				.append(strings[131]).append(getPublisherDefinedHostIdPolicy())
				.append(strings[81]).append(getRequestCounterToUpdateAnchors())
				.append(strings[101]).append(getTimeIntervalToUpdateAnchors())
 				.append(strings[122]).append(isSyncCompatbilityEnabled())
 				.append(strings[135]).append(getDefaultTimezone(null))
 				.append(strings[3]).append(isOverrideCorrelationIdConfigured(null))
                .append(strings[125]).append(isAllowDuplicateClientsConfigured(null))
 				.append(strings[7]).append(getServerHostTypes())
 				.append(strings[97]).append(getLastServerTimeUpdateInterval(null))
				.append("")
				.toString();
		if (ullsPrefixes != null) {
			H2DatabaseProperties.setDisabled(H2DatabaseProperties.isEnabled());
		}
		return result;
	}

	/**
	 * A command-line database directory override wins and is returned as an absolute path;
	 * otherwise the publisher setting is returned. Being static, it works before any instance
	 * exists, but it still needs setCmdlineOptions to have run.
	 */
	public static String getTrustedStoragePathImpl() {
		if (cmdlineOptions.getOverrideDatabaseDirectory() != null) {
			return cmdlineOptions.getOverrideDatabaseDirectory().getAbsolutePath();
		}
		return publisherConfiguration.getString(strings[30]);
	}

	/**
	 * Returns the empty string when the system property or the second publisher setting is
	 * non-blank, checked in that order. Only when both are blank does it return the configured
	 * logging directory.
	 */
	public static String getLoggingDirectoryImpl() {
		if (!StringUtils.isBlank(System.getProperty(strings[113]))) {
			return "";
		}
		if (!StringUtils.isBlank(publisherConfiguration.getString(strings[35]))) {
			return "";
		}
		return publisherConfiguration.getString(strings[120]);
	}

	/**
	 * Must be called before the constructor and any getter. It stores the options and their
	 * publisher configuration in the static fields and sets httpsEnabled when the URL setting
	 * starts with the prefix at strings[66]. Because the flag is never cleared, a later call with
	 * a different URL leaves it true.
	 */
	public static PublisherConfiguration setCmdlineOptions(CmdlineOptions opts) throws IOException {
		LocallyDeployedServiceConfigurationImpl.cmdlineOptions = opts;
		LocallyDeployedServiceConfigurationImpl.publisherConfiguration = opts.getPublisherConfiguration();
		String value = publisherConfiguration.getString(strings[152]);
		if (value != null && value.startsWith(strings[66])) {
			httpsEnabled = true;
		}
		return publisherConfiguration;
	}

    public static CmdlineOptions getCmdlineOptions() {
        return cmdlineOptions;
    }

	@Override
	public boolean isPerformanceLoggingRequested() {
		return cmdlineOptions.isPerformanceLoggingRequested();
	}
	
	@Override
	public boolean isSyncCompatbilityEnabled() {
        return publisherConfiguration.getBoolean(strings[15]);
    }

    @Override
	public CheckoutScript getCheckoutScript(GlsServerInstance glsServerInstance) {
		// Looks up a named script in the publisher's scripts and converts it with
		// CheckoutScript.from; the instance argument is ignored.
		return CheckoutScript.from(publisherConfiguration.getScripts().getNamedScript(strings[117]));
	}

	/**
	 * Created once per configuration object, but its values are read from system properties on
	 * every call, so property changes show up without rebuilding it.
	 */
	private final ProxyDetails proxyDetails = new SystemPropertyProxyDetails();			
	
	class SystemPropertyProxyDetails implements ProxyDetails {
		private static final String USE_PROXY_PROPERTY = "useProxy";
		private static final String PROXY_HOST_PROPERTY = "http.proxyHost";
		private static final String PROXY_PORT_PROPERTY = "http.proxyPort";
		private static final String PROXY_USER_PROPERTY = "http.proxyUser";
		private static final String PROXY_PASSWORD_PROPERTY = "http.proxyPassword";

		@Override
		public boolean hasProxy() {
			// parseBoolean gives false for null and for any text other than "true" in any case, so
			// a missing useProxy means no proxy.
			return Boolean.parseBoolean(System.getProperty(USE_PROXY_PROPERTY));
		}

		@Override
		public String getProxyHost() {
			return System.getProperty(PROXY_HOST_PROPERTY);
		}

		@Override
		public int getProxyPort() {
			// A missing or non-numeric port leaves 0: parseInt throws in both cases, and the catch
			// keeps the default.
			int port = 0;
			try {
				port = Integer.parseInt(System.getProperty(PROXY_PORT_PROPERTY));
			} catch (Exception e) {
				// no port specified
			}
			return port;
		}

		@Override
		public String getProxyUser() {
			return System.getProperty(PROXY_USER_PROPERTY);
		}

		@Override
		public boolean hasUserNamePassword() {
			// True whenever a user is set, even if no password property exists.
			return getProxyUser() != null;
		}

		@Override
		public String getProxyPassword() {
			return System.getProperty(PROXY_PASSWORD_PROPERTY);
		}
		
	}
	
	public ProxyDetails getProxyDetails() {
		return proxyDetails;
	}

	@Override
	public BindingPolicy getBindBreakPolicy() {
		return publisherConfiguration.getBindingPolicy(strings[20]);
	}

	@Override
	public boolean isShowSqlEnabled() {
		return cmdlineOptions.isShowSqlEnabled();
	}
	
    public int getDbPoolSize() {
        return publisherConfiguration.getInt(strings[10]);
    }

    @Override
    public int getDbConnectionTimeout() {
        return publisherConfiguration.getInt(strings[22]);
    }

    public int getDbSlowQueryThreshold() {
        return publisherConfiguration.getInt(strings[127]);
    }

    @Override
    public String getProducerPassword() {
        // The setting must not be null, since isEmpty is called on it. A non-empty value is passed
        // through Jetty's Password and its string form is returned; an empty value is returned
        // unchanged.
        String password = publisherConfiguration.getString(strings[5]);
        String result;
        if (!password.isEmpty()) {
            result = new Password(password).toString();            
        } else {
            result = password;
        }
        return result;
    }

    @Override
    public String getAdminPassword() {
        return publisherConfiguration.getString(strings[2]);
    }
    
    @Override
    public String getDefaultTimezone(GlsServerInstance glsServerInstance) {
        String result;
        if (!configPersisted) {
            result = publisherConfiguration.getString(strings[146]);
        } else {
            result = super.getDefaultTimezone(glsServerInstance);
        }
        return result;
    }
	
	@Override
    public boolean isIntegrationBackupServer() {
        return publisherConfiguration.getBoolean(strings[99]);
    }
	
    @Override
    public boolean isAnalyzeEnabled() {
        return cmdlineOptions.isAnalyzeEnabled();
    }   
    
    @Override
    public Optional<String> getNativeDirectory() {
        return cmdlineOptions.getNativeDirectory();
    }
    
    @Override
    public boolean isOverrideCorrelationIdConfigured(GlsServerInstance glsServerInstance) {
        boolean result = false;
        if (!configPersisted) {
            result = publisherConfiguration.getBoolean(strings[110]);
        } else {
            result = super.isOverrideCorrelationIdConfigured(glsServerInstance);
        }
        return result;
    }

    @Override
    public boolean isAllowDuplicateClientsConfigured(GlsServerInstance glsServerInstance) {
        boolean result = false;
        if (!configPersisted) {
            result = publisherConfiguration.getBoolean(strings[130]);
        } else {
            result = super.isAllowDuplicateClientsConfigured(glsServerInstance);
        }
        return result;
    }

    @Override
    public int getLastServerTimeUpdateInterval(GlsServerInstance glsServerInstance) {
        int result;
        if (!configPersisted) {
            result = publisherConfiguration.getInterval(strings[160]);
        } else {
            result = super.getLastServerTimeUpdateInterval(glsServerInstance);
        }
        return result;
    }

	/*
	 * The server's own facts and the settings below that no setting name of this copy reads: the
	 * version facts come from the service's packaging, the instance facts from the command line and
	 * the publisher configuration, and each switch is the server's default (security on, the
	 * relaxations and optional clean-ups off).
	 */
	private final VersionInfo versionInfo = new VersionInfoImpl();

	private HandlerInterceptor tenantInterceptor;

	@Override
	public String getVersion() {
		return versionInfo.getVersion();
	}

	@Override
	public String getBuild() {
		return versionInfo.getVersionDetail();
	}

	@Override
	public Date getBuildDate() {
		return versionInfo.getBuildTime();
	}

	/**
	 * @return how the server runs (the command line's run state)
	 */
	@Override
	public String getMode() {
		return cmdlineOptions.getRunState().name();
	}

	@Override
	public Date getEndOfLifeDate() {
		return null;
	}

	@Override
	public Optional<String> getNotice() {
		return Optional.empty();
	}

	@Override
	public boolean isSecurityEnabled() {
		return true;
	}

	@Override
	public boolean isAuthenticationEnabled() {
		return true;
	}

	@Override
	public boolean isAuthorizationEnabled() {
		return true;
	}

	@Override
	public boolean isRoleCheckEnabled() {
		return true;
	}

	@Override
	public boolean isTokenAuthEnabled() {
		return true;
	}

	@Override
	public boolean isDeprecatedTokenMode() {
		return false;
	}

	@Override
	public boolean isInsecureAccessAllowed() {
		return false;
	}

	@Override
	public boolean isCookieAuthEnabled(GlsServerInstance si) {
		return false;
	}

	@Override
	public boolean isXsrfCheckEnabled(GlsServerInstance si) {
		return false;
	}

	@Override
	public String getIpWhitelist() {
		return null;
	}

	@Override
	public boolean isCapabilityHidden() {
		return false;
	}

	@Override
	public boolean isLocallyDeployed(GlsServerInstance si) {
		return true;
	}

	@Override
	public boolean isLoggingEnabled(GlsServerInstance si) {
		return true;
	}

	@Override
	public String getCorsAllowedOrigins(GlsServerInstance si) {
		return null;
	}

	@Override
	public String getCorsAllowedMethods(GlsServerInstance si) {
		return null;
	}

	@Override
	public String getCorsAllowedHeaders(GlsServerInstance si) {
		return null;
	}

	@Override
	public boolean getCorsAllowCredentials(GlsServerInstance si) {
		return false;
	}

	@Override
	public long getCorsMaxAge(GlsServerInstance si) {
		return 0;
	}

	@Override
	public boolean isHyperThreadingEnabled() {
		return false;
	}

	@Override
	public boolean isSyncAllowed(String serverInstanceId) {
		// Delegates to isSyncEnabled, so the answer follows the persisted switch.
		return isSyncEnabled(serverInstanceId);
	}

	@Override
	public boolean isHighPrioritySyncEnabled() {
		return false;
	}

	@Override
	public boolean hasClients(String serverInstanceId, String enterpriseId, String tenantId) {
		// Only the server instance id is used; enterprise and tenant ids are ignored. An unknown
		// instance gives false; otherwise the result is true when the database counts at least one
		// client. It needs the inherited database service to be available.
		GlsServerInstance si = dbService.findServerInstance(serverInstanceId);
		return si != null && dbService.countClients(si) > 0;
	}

	/**
	 * @return whether the back office (the LFS URL) is set for the instance's sync
	 */
	@Override
	public boolean isFneSyncConfigured(GlsServerInstance si) {
		return getLfsUrl() != null;
	}

	@Override
	public int getFetchLimit() {
		// Fetch limit and page size both equal the base class's sync batch size.
		return getSyncBatchSize();
	}

	@Override
	public int getPageSize() {
		return getSyncBatchSize();
	}

	@Override
	public int getLimitPercent(GlsServerInstance si) {
		return 100;
	}

	@Override
	public boolean isClientPurgeEnabled(GlsServerInstance si) {
		return false;
	}

	@Override
	public boolean isClientRecoverySkipped(GlsServerInstance si) {
		return false;
	}

	@Override
	public void setTenantInterceptor(HandlerInterceptor interceptor) {
		this.tenantInterceptor = interceptor;
	}

	@Override
	public String getServerId() {
		return getServerInstanceId();
	}

	@Override
	public String getDeploymentType() {
		return null;
	}

	@Override
	public String getExternalUrl() {
		return null;
	}

	@Override
	public Optional<String> getColoTimestamp() {
		return Optional.empty();
	}

	@Override
	public boolean isSecurityFilterDisabled() {
		return !isSecurityEnabled();
	}

	@Override
	public boolean isEncryptionEnabled() {
		// Encryption counts as on whenever the command-line TLS port number is positive, so a port
		// number of 0 means off.
		return getHttpsPort().getNumber() > 0;
	}

	/**
	 * @return the lease duration, the interval a served feature is granted for
	 */
	@Override
	public int getExpirationInterval(GlsServerInstance si) {
		return getLeaseDuration(si);
	}

	@Override
	public int getRenewalPercent(GlsServerInstance si) {
		return 0;
	}

	/**
	 * @return the back office's address (the LFS URL)
	 */
	@Override
	public String getPrimaryServerUri(GlsServerInstance si) {
		return getLfsUrl();
	}

	@Override
	public String getBackupServerUri(GlsServerInstance si) {
		return null;
	}

	@Override
	public boolean isDeleteReleasedClients(GlsServerInstance si) {
		return false;
	}

	@Override
	public boolean isDeleteSyncedFloatOut(GlsServerInstance si) {
		return false;
	}

	@Override
	public boolean isDroppedRecordDisabled(GlsServerInstance si) {
		return false;
	}

    public static void setMode(int mode) {
        LocallyDeployedServiceConfigurationImpl.mode = mode;
    }

    public static int getModeValue() {
        return mode;
    }

    /**
     * Returns 37 only when the stored mode is 0. Because the static initializer stores 24, this
     * returns 0 unless setMode(0) has been called.
     */
    public static int modeFallback() {
        if (getModeValue() == 0) {
            return 37;
        }
        return 0;
    }
	
}
