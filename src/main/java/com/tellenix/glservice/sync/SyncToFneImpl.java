package com.tellenix.glservice.sync;

import com.tellenix.glservice.RequestIds;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceConfiguration;
import com.tellenix.glservice.interfaces.configuration.SyncConfiguration;
import com.tellenix.glservice.interfaces.outgoing.SyncRequestor;
import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.sync.SyncToFne;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.scheduling.ConfiguredThreadPoolTaskScheduler;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.service.ConfigService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;

@Profile(value = { "lls" })
public class SyncToFneImpl implements SyncToFne {

	private final static FormatLogger logger;

	@Autowired
	private SyncRequestor syncRequestor;

	@Autowired
	private ServerInstanceConfiguration serverInstance;

	@Autowired
	private SyncConfiguration configuration;

	@Autowired
	private ConfiguredThreadPoolTaskScheduler scheduler;

	private final AtomicBoolean syncing = new AtomicBoolean(false);

	private com.tellenix.glservice.scheduling.SyncSessionTrigger sessionTask;
	private Runnable sessionRunnable;
	private GlsServerInstance instance;

	private static SyncToFneImpl current;

	private static ConfigService.Listener<GlsProvider> listener;

	private static final String taskName;

	private static final String[] strings;

	// Decodes the string constants in two passes with different keys.
	static {
		String[] decoded = new String[7];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '-';
		int position = -1;
		outer: while (true) {
			int key = 111;
			position++;
			if (position + segmentLength > encodedLength) {
				strings = decoded;
				taskName = strings[5];
				logger = FormatLogger.getLogger(SyncToFneImpl.class);
				listener = new SyncConfigListener();
				break;
			}
			String segment = encoded.substring(position, position + segmentLength);
			int state = -1;
			while (true) {
				char[] chars = segment.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (state) {
							case 0:
								decoded[count++] = value;
								if ((position += segmentLength) < encodedLength) {
									segmentLength = encoded.charAt(position);
									break;
								}
								strings = decoded;
								taskName = strings[5];
								logger = FormatLogger.getLogger(SyncToFneImpl.class);
								listener = new SyncConfigListener();
								break outer;
							default:
								decoded[count++] = value;
								if ((position += segmentLength) < encodedLength) {
									segmentLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								segmentLength = '\u0007';
								position = -1;
								break;
						}
						key = 51;
						position++;
						segment = encoded.substring(position, position + segmentLength);
						state = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 50;
							break;
						case 1:
							mask = 16;
							break;
						case 2:
							mask = 47;
							break;
						case 3:
							mask = 126;
							break;
						case 4:
							mask = 24;
							break;
						case 5:
							mask = 88;
							break;
						default:
							mask = 124;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	@EventListener @Order(2)
	public void onApplicationEvent(ContextRefreshedEvent event) {
		current = this;
		instance = serverInstance.getSingleInstance();
		sessionTask = new com.tellenix.glservice.scheduling.SyncSessionTrigger(instance, configuration, false);
		sessionRunnable = this::syncOnce;
		scheduler.scheduleWithTrigger(sessionRunnable, strings[2], sessionTask);
	}

	public void scheduleSession() {	
		if (syncing.get()) {
			logger.debug(strings[1]);
			return;
		}
		restartSession(true);
	}

	private void restartSession(boolean changeTriggered) {
		// reschedule session
		scheduler.cancelTask(taskName);
		if (configuration.isSyncEnabled(instance)) {
			logger.debug(strings[6]);
			sessionTask = new com.tellenix.glservice.scheduling.SyncSessionTrigger(instance, configuration, changeTriggered);
			scheduler.scheduleWithTrigger(sessionRunnable, taskName, sessionTask);
		}
	}

	private void syncOnce() {
		if (syncing.compareAndSet(false, true)) {
			logger.trace(strings[3]);
			try {
				String requestId = RequestIds.newRequestId();
				syncRequestor.requestSync(instance.getServerInstanceId(), requestId);
				sessionTask.recordResult(true);
			} catch (FlxException ex) {
				logger.error(formatException(ex));
				sessionTask.recordResult(false);
			} finally {
				syncing.set(false);
			}
		} else {
			logger.debug(strings[0]);
		}
	}

	private static String formatException(Exception e) {
		if(e.getCause() == null) {
			return ExceptionUtil.toString(e);
		}
		return ExceptionUtil.toString(e)+strings[4]+ExceptionUtil.toString(e)+"";
	}

	private static FlxException unwrap(FlxException t) {
		return t;
	}

	static void rescheduleSession(SyncToFneImpl session, boolean changeTriggered) {
		session.restartSession(changeTriggered);
	}

	static ConfigService.Listener getListener() {
		return listener;
	}

	static SyncToFneImpl getCurrent() {
		return current;
	}

}
