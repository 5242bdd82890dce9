package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.DurationParser;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.util.Assert;

/**
 * Implements bulkheads for the GLService instance APIs.
 * Intended to ensure that one instance cannot consume thread resources for other active (or all other) instances.
 * Separate Bulkheads can be established for each server instance via the class BulkheadState.
 * Each bulkhead contains a semaphore queue with separate configurations and independent operation.
 */
public class BulkheadManager implements InitializingBean, DisposableBean {
	private static final FormatLogger log = FormatLogger.getLogger(BulkheadManager.class);
	private DbService dbService;

	@Autowired
	private Environment environment;

	private boolean profileActive;

	public void afterPropertiesSet() {
		BulkheadManager.instanceBulkheadBean = this;
		profileActive = (org.springframework.util.StringUtils.hasText(STRINGS[9]) && environment.acceptsProfiles(Profiles.of(STRINGS[9])));
	}

	@Autowired
	protected void setDbService(DbService dbService) {this.dbService = dbService;}

	public void destroy(){
		BulkheadManager.instanceBulkheadBean = null;
	}

	/**
	 * Creates a new BulkheadState based on the provided GlsServerInstance.
	 * If the server instance and dbService are configured properly, these values will be derived from the server db.
	 * If not, defaults to a value of 5 concurrent and 60 seconds wait
	 *
	 * @param instance The GlsServerInstance to use to acquire its BulkheadState.
	 * @return BulkheadState
	 */
	private BulkheadState createState(GlsServerInstance instance) {
		try {
			Assert.notNull(dbService, STRINGS[3]);
			boolean isEnabled = dbService.getBooleanConfigValue(instance, STRINGS[11]);
			int concurrcyLimit = dbService.getIntConfigValue(
					instance
					, STRINGS[1]
			);
			int waitSeconds = dbService.getIntConfigValue(instance, STRINGS[8]);

			return new BulkheadState(isEnabled, concurrcyLimit, waitSeconds);
		} catch (FlxException e) {
			log.fmtError(STRINGS[10] + ExceptionUtil.toString(e));
		}

		return new BulkheadState(true, 5, Duration.ofSeconds(60).getSeconds());
	}

	/**
	 * Acquires the BulkheadState currently mapped by the given GlsServerInstance.  If no mapping exists, creates a new BulkheadState and
	 * map it to this GlsServerInstance.
	 *
	 * @param instance The GlsServerInstance to use to acquire or create its BulkheadState
	 * @return the BulkheadState for this instance
	 */
	private BulkheadState getState(GlsServerInstance instance) {
		BulkheadState state = bulkheads.computeIfAbsent(
				instance.getServerInstanceId(),
				s -> instanceBulkheadBean.createState(instance));

		if (state.isExpired() && !profileActive) {
			state = instanceBulkheadBean.createState(instance);
			bulkheads.put(instance.getServerInstanceId(), state);
		}

		return state;
	}

	/**
	 * Acquires a permit to invoke the APIs on this instance, waiting up to the configured timeout
	 * for a permit from this instance's bulkhead semaphore. If the bulkhead is disabled, a granted permit
	 * without a semaphore is returned.
	 *
	 * @param instance The GlsServerInstance from which to acquire a permit
	 * @return BulkheadPermit that indicates if a permit was actually acquired from the semaphore.  This class is auto-closable,
	 * and invoking the close() method will release the permit back to the semaphore.
	 */
	public BulkheadPermit acquire(GlsServerInstance instance) {
		BulkheadState state = getState(instance);

		if (!state.isEnabled()) {
			return BulkheadPermit.of(null, true);
		}

		long waitForSemaphoreSeconds = state.getWaitSeconds();
		Semaphore semaphore = state.getSemaphore();
		boolean permitted;

		if (waitForSemaphoreSeconds == 0) {
			permitted = semaphore.tryAcquire();
		} else {
			try {
				permitted = semaphore.tryAcquire(waitForSemaphoreSeconds, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				permitted = false;
			}
		}

		return BulkheadPermit.of(semaphore, permitted);
	}

	/**
	 * Releases a permit back to this instance's bulkhead semaphore.
	 *
	 * @param instance the instance whose permit is released
	 */
	public void release(GlsServerInstance instance) {
		getState(instance).getSemaphore().release();
	}

	/**
	 * Updates the configuration for a given GLService Instance ID and property key/value pair that is part of a broadcast message.
	 * Updates only occur if the instance ID maps to a known server instance and the value is not null.
	 * Valid value types are tested based on [property] or cause an error to be logged.
	 *
	 * @param instanceId The server instance to which to apply the property value
	 * @param property   - String value of a gl.service property
	 * @param value      - the new value, either a String or a value of the property's type
	 */
	public void applySetting(String instanceId, String property, Object value) {
		GlsServerInstance instance = dbService.findServerInstance(instanceId);

		if (instance != null && value != null) {
			BulkheadState state = getState(instance);

			if (property.equals(STRINGS[0])) {
				if (value instanceof Boolean) {
					state.setEnabled((Boolean) value);
				} else if (value instanceof String) {
					state.setEnabled(Boolean.parseBoolean((String) value));
				} else {
					log.error(STRINGS[12] + value.getClass() + STRINGS[13] + value);
				}
			} else if (property.equals(STRINGS[6])) {
				if (value instanceof Integer) {
					state.setConcurrencyLimit((Integer) value);
				} else if (value instanceof String) {
					state.setConcurrencyLimit(Integer.parseInt((String) value));
				} else {
					log.error(STRINGS[2] + value.getClass());
				}
			} else if (property.equals(STRINGS[7])) {
				if (value instanceof String) {
					state.setWaitSeconds(DurationParser.parseSeconds((String) value));
				} else if (value instanceof Integer) {
					state.setWaitSeconds((Integer) value);
				} else {
					log.error(STRINGS[4] + value.getClass());
				}
			}

			if (log.isTraceEnabled()) {
				log.trace(STRINGS[5] + state);
			}
		}
	}

	static BulkheadManager getInstance() {
		return instanceBulkheadBean;
	}

	static DbService getDbService(BulkheadManager bulkheadManager) {
		return bulkheadManager.dbService;
	}

	static FormatLogger getLogger(){
		return log;
	}

	private static BulkheadManager instanceBulkheadBean;
	private Map<String, BulkheadState> bulkheads = new ConcurrentHashMap<>();
	private static QueryParamFilter[] guards;

	public static void setGuards(QueryParamFilter[] guards) {
		BulkheadManager.guards = guards;
	}

	public static QueryParamFilter[] getGuards() {
		return guards;
	}

	private static final String[] STRINGS;

	// The string constants are stored encrypted in two blocks of length-prefixed entries.
	static {
		setGuards(new QueryParamFilter[1]);
		String[] strings = new String[14];
		int count = 0;
		String data = "";
		int key = 102;
		char size = '\u001b';
		boolean secondBlock = false;
		int pos = 0;
		if (data.isEmpty()) java.util.Arrays.fill(strings, ""); else
		while (true) {
			strings[count++] = decrypt(data.substring(pos, pos + size), key);
			pos += size;
			if (pos < data.length()) {
				size = data.charAt(pos++);
			} else if (!secondBlock) {
				data = "";
				key = 84;
				size = '!';
				secondBlock = true;
				pos = 0;
			} else {
				break;
			}
		}
		STRINGS = strings;
	}

	private static String decrypt(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 50;
					break;
				case 1:
					mask = 122;
					break;
				case 2:
					mask = 8;
					break;
				case 3:
					mask = 64;
					break;
				case 4:
					mask = 89;
					break;
				case 5:
					mask = 78;
					break;
				default:
					mask = 114;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

}
