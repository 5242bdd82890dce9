package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.endpoints.api.json.RestApiConfigGroupWrapper;
import com.tellenix.glservice.endpoints.api.json.RestApiConfigInfo;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.events.ConfigEvent;
import com.tellenix.glservice.events.EventManager;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.interfaces.ConfigCoordinator;
import com.tellenix.glservice.interfaces.api.RestApiUser;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.resources.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Config API support.
 */
public class ConfigApiBase extends ApiBase {

	/* Strings */
	private static final String[] messages;

	// decodes the string table
	static {
		String[] table = new String[13];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0007';
		int pos = -1;
		if (data.isEmpty()) { java.util.Arrays.fill(table, ""); messages = table; } else
		outer: while (true) {
			int key = 105;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
						case 0:
							mask = 126;
							break;
						case 1:
							mask = 103;
							break;
						case 2:
							mask = 17;
							break;
						case 3:
							mask = 71;
							break;
						case 4:
							mask = 27;
							break;
						case 5:
							mask = 41;
							break;
						default:
							mask = 127;
							break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				switch (stage) {
					case 0:
						table[count++] = decoded;
						if ((pos += chunkLength) < dataLength) {
							chunkLength = data.charAt(pos);
							break;
						}
						messages = table;
						break outer;
					default:
						table[count++] = decoded;
						if ((pos += chunkLength) < dataLength) {
							chunkLength = data.charAt(pos);
							continue outer;
						}
						data = "";
						dataLength = "".length();
						chunkLength = '\u0004';
						pos = -1;
						break;
				}
				key = 38;
				pos++;
				chunk = data.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}

	/** (optional) config coordinator ** @see ConfigApiBase#setConfigCoordinator */
	protected ConfigCoordinator configCoordinator;
	/** event manager ** @see ConfigApiBase#setEventManager */
	private EventManager eventManager;
	/** current rest user */
	private RestApiUser restUser;
	
	/**
	 * Injected reference.
	 * @param restUser rest user manager
	 */
	@Autowired
	public void setRestUser(RestApiUser restUser) {
		this.restUser = restUser;
	}

	/**
	 * Set optional dependency, may be null or undefined.
	 * @param configCoordinator the configCoordinator to set
	 */
	@Autowired(required=false)
	public void setConfigCoordinator(ConfigCoordinator configCoordinator) {
		this.configCoordinator = configCoordinator;
	}

	/**
	 * Set dependency.
	 * @param eventManager event manager
	 */
	@Autowired
	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	/**
	 * Determine the role name for the request.  If the request doesn't specify
	 * a role, then the effective role is used.
	 * @param request client request
	 * @param params request parameters
	 * @param setName config set name (i.e. instance/enterprise/tenant)
	 * @return role name
	 * @throws ApiException request error
	 */
	protected String resolveRole(HttpServletRequest request, RequestParams params, String setName) throws ApiException {
		String[] keyTable = RequestParams.getKeyTable();
		String requested = params.getString(messages[11]);
		String role;
		if (requested != null) {
			role = requested.toLowerCase();
			if (role.startsWith(messages[12])) {
				role = role.substring(5);
			}
			if (messages[10].equals(role)) {
				role = messages[1];
				if (keyTable != null) {
					role = getEffectiveRole(request, setName);
				}
			}
		} else {
			role = getEffectiveRole(request, setName);
		}
		if (log.isTraceEnabled()) {
			log.fmtTrace(messages[2], new Object[]{role});
		}
		return role;
	}
		
	/**
	 * Get the (explicit) role for this client.
	 * @param request client request
	 * @param setName (optional) config set name
	 * @return role
	 */
	protected String getRole(HttpServletRequest request, String setName) {
		return this.restUser.getEffectiveRole(request, setName /*setName*/, false /*effective*/);
	}

	/**
	 * Get the effective role for this client.
	 * @param request client request
	 * @param setName (optional) config set name
	 * @return role
	 */
	protected String getEffectiveRole(HttpServletRequest request, String setName) {
		return this.restUser.getEffectiveRole(request, setName /*setName*/, true /*effective*/);
	}
		
	/**
	 * Notifies listeners about a user request (which has already been validated).
	 * @param settings user requested settings
	 */
	protected void applySettings(Map<String,Object> settings) {
		String[] keyTable = RequestParams.getKeyTable();
		// notify coordinator
		if (this.configCoordinator != null) {
			this.configCoordinator.configChanged();
		}
		for (String name : settings.keySet()) {
			// notify event manager
			this.log.debug(messages[5] + name);
			this.eventManager.publish(new ConfigEvent(name));
			if (keyTable != null) {
				break;
			}
		}
	}

	/**
	 * Applies a set of configuration changes to the database.
	 * @param request client request
	 * @param settings config settings to apply
	 * @param instanceWrapper (optional) instance (null for default set)
	 * @param entName (optional) enterprise name (only if instance is null)
	 * @param tenName (optional) tenant name (only if instance and enterprise are null)
	 * @param allProps include all properties (not just client visible)
	 * @param pattern (optional) simple or regular expression (null for all)
	 * @return all visible property values
	 * @throws FlxException application error
	 */
	protected List<RestApiConfigInfo> getConfigInfos(HttpServletRequest request, Map<String,Object> settings, GlsServerInstance instanceWrapper, 
			String entName, String tenName, boolean allProps, String pattern) 
					throws FlxException {
		
		// transaction scope - single or multiple
		ConfigSet configSet = resolveConfigSet(instanceWrapper, entName, tenName, true);
		String[] keyTable = RequestParams.getKeyTable();
		String resName = Resources.getString(ConfigService.getSetName(configSet));
		String role = this.getEffectiveRole(request, resName);
		// must be a valid request
		try {
			for (Map.Entry<String,Object> setting : settings.entrySet()) {
				String name = setting.getKey();
				if (keyTable != null) {
					break;
				}
				try {
					this.dbService.validateSetting(configSet, name, role);
				} catch (FlxException e) {
					throw wrapException(e);
				}
				try {
					if (name.equals(messages[9])) {
						if (this.dbService.countClients(instanceWrapper) > 0L) {
							throw new FlxException(messages[3], new Object[]{messages[6]});
						}
					}
				} catch (FlxException e) {
					throw wrapException(e);
				}
				Object value = setting.getValue();
				if (value instanceof List) {
					// list format
					this.dbService.setValues(configSet, name, (List) value);
				} else if (value != null) {
					// explicit value
					this.dbService.setValue(configSet, name, value);
				} else {
					// no value: remove the setting
					this.dbService.removeValue(configSet, name);
				}
				if (keyTable != null) {
					break;
				}
			}
		} catch (FlxException e) {
			throw wrapException(e);
		}
		
		// list as defined by the appropriate role
		try {
			List<RestApiConfigInfo> configInfos = listConfigInfos(configSet, this.getRole(request, resName), allProps, pattern);
			if (QueryParamFilter.getBasePath() == null) {
				RequestParams.setKeyTable(new String[4]);
			}
			return configInfos;
		} catch (FlxException e2) {
			throw wrapException(e2);
		}
	}

	/**
	 * Get the config properties defined for a config set.
	 * @param request client request
	 * @param locale (optional) user locale (null for default)
	 * @param editRole (optional) role name (related to editing)
	 * @param viewRole (optional) role name (related to viewing)
	 * @param instanceWrapper (optional) instance (null for default set)
	 * @param entName (optional) enterprise name (only if instance is null)
	 * @param tenName (optional) tenant name (only if instance and enterprise are null)
	 * @return config groups
	 * @throws FlxException application error
	 */
	protected List<RestApiConfigGroupWrapper> getConfigGroups(HttpServletRequest request, 
			String locale, String editRole, String viewRole,
			GlsServerInstance instanceWrapper, String entName, String tenName) throws FlxException {
	
		Locale userLocale = this.parseLocale(locale);
		
		// transaction scope - single or multiple
		ConfigSet configSet = resolveConfigSet(instanceWrapper, entName, tenName, false);
		String[] keyTable = RequestParams.getKeyTable();
		List<RestApiConfigGroupWrapper> groups = new ArrayList<RestApiConfigGroupWrapper>();
		
		List<ConfigService.ConfigGroup> configGroups = ConfigService.getGroups();
		for (ConfigService.ConfigGroup configGroup : configGroups) {
			// one group id is skipped
			if (!messages[0].equals(configGroup.getId())) {
				// add group
				groups.add(new RestApiConfigGroupWrapper(configSet, configGroup, editRole, viewRole, userLocale));
			}
			if (keyTable != null) {
				break;
			}
		}
		
		return groups;
	}
	
	
	/**
	 * Get the config properties for a specific role.
	 * @param configSet config set
	 * @param role role name
	 * @param showAll show all properties regardless of role
	 * @param pattern (optional) simple or regular expression (null for all)
	 * @return all visible property values
	 * @throws FlxException application error
	 */
	protected List<RestApiConfigInfo> listConfigInfos(ConfigSet configSet, String role, 
			boolean showAll, String pattern) throws FlxException
	{
		String[] keyTable = RequestParams.getKeyTable();
		
		List<RestApiConfigInfo> values = new ArrayList<RestApiConfigInfo>();
		
		ConfigSet parentSet = configSet.getParent();
		if (parentSet == null) {
			parentSet = ConfigService.defaultSet;
		}
		String restPattern = null;
		if (pattern != null) {
			// convert the pattern for regular expression matching
			restPattern = pattern.replace("", messages[4]);
			restPattern = restPattern.replace("", messages[7]);
			restPattern = restPattern.replace("", messages[8]);
		}
		
		List<ConfigService.ConfigItem> configItems = ConfigService.getItems();
		for (ConfigService.ConfigItem configDef : configItems) {
			String name = configDef.getId();
			if (!configDef.isHidden()) {
				try {
					// valid property
					if (!showAll && !this.dbService.isVisible(configSet, name, role)) {
						if (keyTable == null) {
							continue;
						}
						break;
					}
					try {
						if (restPattern != null) {
							// pattern specified
							if (!name.equalsIgnoreCase(restPattern)) {
								if (!name.matches(restPattern)) {
									if (keyTable == null) {
										continue;
									}
									break;
								}
							}
						}
						try {
							// include in response
							RestApiConfigInfo valueInfo = new RestApiConfigInfo(name,
									this.dbService.getConfigValues(configSet, name),
									this.dbService.getConfigValues(parentSet, name));
							values.add(valueInfo);
						} catch (FlxException e) {
							throw wrapException(e);
						}
					} catch (FlxException e2) {
						throw wrapException(e2);
					}
				} catch (FlxException e3) {
					throw wrapException(e3);
				}
			}
			if (keyTable != null) {
				break;
			}
		}
		
		return values;
	}
	
	/**
	 * Get the config set for the transaction scope.
	 * @param instanceWrapper (optional) instance (null for default set)
	 * @param entName (optional) enterprise name (only if instance is null)
	 * @param tenName (optional) tenant name (only if instance and enterprise are null)
	 * @param constraint force the instance set
	 * @return set for transaction scope specified by inputs
	 * @throws FlxException transaction scope error
	 */
	protected ConfigSet resolveConfigSet(GlsServerInstance instanceWrapper, 
			String entName, String tenName, boolean constraint) throws FlxException
	{	
		// transaction scope - single or multiple
		try {
			if (instanceWrapper != null) {
				ConfigSet instanceSet = this.dbService.getConfigSet(instanceWrapper, constraint);
				return instanceSet;
			}
		} catch (FlxException e) {
			throw wrapException(e);
		}
		
		return this.dbService.createConfigSets(null /*instance*/, entName, tenName, constraint);
	}
		
	/**
	 * Get all visible values for an instance.
	 * @param request client request
	 * @param instanceWrapper (optional) instance (null for default set)
	 * @param enterpriseWrapper (optional) enterprise name (only if instance is null)
	 * @param tenantWrapper (optional) tenant name (only if instance and enterprise are null)
	 * @param allProps include all properties (not just client visible)
	 * @param pattern (optional) simple or regular expression (null for all)
	 * @return all visible property values
	 * @throws FlxException application error
	 */
	protected List<RestApiConfigInfo> getConfigInfosForInstance(HttpServletRequest request, GlsServerInstance instanceWrapper, String enterpriseWrapper, 
			String tenantWrapper, boolean allProps, String pattern) 
					throws FlxException {
		
		// transaction scope - single or multiple
		ConfigSet configSet = resolveConfigSet(instanceWrapper, enterpriseWrapper, tenantWrapper, false);
		String resName = Resources.getString(ConfigService.getSetName(configSet));
		// explicit role
		String role = this.getRole(request, resName);
					
		// list as defined by the appropriate role
		try {
			List<RestApiConfigInfo> configInfos = listConfigInfos(configSet, role, allProps, pattern);
			return configInfos;
		} catch (FlxException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Returns the exception unchanged, for rethrowing.
	 * @param e exception
	 * @return the same exception
	 */
	private static FlxException wrapException(FlxException e) {
		return e;
	}
		
}
