/*
 * Keeps one rule-script engine per server instance, built lazily from stored rules or a default,
 * and runs capability requests, queries and client requests through it. Model changes such as new
 * model text, an applied engine, or the default, fallback or reservation models take a
 * per-instance write lock in beginWrite. They then update partitions, replace the engine in the
 * engines map and release the lock in endWrite, and the rules are persisted through DbService.
 * beginWrite and endWrite publish update and completion events to the event manager, which this
 * bean subscribes to after construction. A non-local update event makes the bean take the same
 * lock and arm an expiry timer, and the completion event cancels that timer. Validation methods
 * rebuild an engine from stored rules and check its version against fixed table entries.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.db.EntitySaver;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.events.EventManager;
import com.tellenix.glservice.events.EventScope;
import com.tellenix.glservice.events.InstancePurgeEvent;
import com.tellenix.glservice.events.ModelUpdateCompletedEvent;
import com.tellenix.glservice.events.ModelUpdateEvent;
import com.tellenix.glservice.exceptions.ServiceBusyException;
import com.tellenix.glservice.exceptions.RulesException;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.PartitionService;
import com.tellenix.glservice.interfaces.RuleEngine;
import com.tellenix.glservice.interfaces.licensing.LicensingReservations;
import com.tellenix.glservice.interfaces.ModelService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsRules;
import com.tellenix.glservice.interfaces.persistence.GlsRulesBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * Manages rule evaluation for each servers.
 */
public class ModelRulesService implements ModelService {
	private static final FormatLogger logger;

	/**
	 * Created once in the static block and returned by createEngine for every instance whose
	 * stored rules are missing or fail to parse, so all those instances share this one object.
	 */
	private static final RuleScriptSet defaultEngine;
	private DbService dbService;
	private ReservationService reservationService;
	private LicensingReservations licReservations;
	private LockRegistry locksMap;
	private EventManager eventManager;
	private PartitionService partitionService;
	private GlsRulesBuilder rulesBuilder;
	private Environment environment;
	// server ID to engine map
	private final Map<String, RuleScriptSet> engines = new ConcurrentHashMap<>();
	/**
	 * Model versions accepted by loadRules and validateModelSupported, both of which match against
	 * these two table entries with equalsIgnoreCase.
	 */
	private final List<String> allowedModelNames = Arrays.asList(strings[32], strings[10]);
	/**
	 * Maps a server instance ID to the stamp of the write lock this service holds for it.
	 * beginWrite and listenModelUpdateEvent fill it, and endWrite and
	 * listenModelUpdateCompletedEvent empty it. hasWriteLock looks only at this map, not at the
	 * lock.
	 */
	private final Map<String, Long> writeLockStamps = new ConcurrentHashMap<>();
	/**
	 * Maps a server instance ID to the timer armed in listenModelUpdateEvent; cancelExpiryTimer
	 * removes the entry and cancels the timer.
	 */
	private final Map<String, Timer> expiryTimers = new ConcurrentHashMap<>();
	/**
	 * Filled once by the static block; log messages, a property name and model versions elsewhere
	 * are read from it by index.
	 */
	private static final String[] strings;

	// Decodes the string table: two encoded blocks of length-prefixed chunks,
	// each chunk XOR-ed with the block key and a 7-value mask.
	static {
		// Fixed capacity of 54 entries; count advances by one per decoded chunk.
		String[] decoded = new String[54];
		int count = 0;
		String data = "";
		char chunkLength = '\u0010';
		int key = 28;
		boolean lastBlock = false;
		int pos = 0;
		while (true) {
			// Each chunk is chunkLength characters starting at pos; the character right after a
			// chunk gives the length of the next one.
			String chunk = data.substring(pos, pos + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				// The mask cycles through seven values by position within the chunk, so positions
				// 0 and 7 share one mask, 1 and 8 the next, and so on; each mask is combined with
				// the block key before the XOR.
				switch (index % 7) {
				case 0:
					mask = 56;
					break;
				case 1:
					mask = 97;
					break;
				case 2:
					mask = 48;
					break;
				case 3:
					mask = 15;
					break;
				case 4:
					mask = 120;
					break;
				case 5:
					mask = 39;
					break;
				default:
					mask = 78;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			// While data remains, the next length is read and skipped past. When the first block
			// is used up, the loop switches once to the second block with its own key and starting
			// length, and it stops when that block is used up.
			if (pos < data.length()) {
				chunkLength = data.charAt(pos);
				pos++;
			} else if (!lastBlock) {
				data = "";
				chunkLength = '\u0012';
				key = 53;
				pos = 0;
				lastBlock = true;
			} else {
				break;
			}
		}
		strings = decoded;
		logger = FormatLogger.getLogger(ModelRulesService.class);
		defaultEngine = RuleScriptSet.createDefault();
	}

	@Autowired
	public void setReservationService(ReservationService reservationService) {
		this.reservationService = reservationService;
	}

	@Autowired
	public void setLicReservations(LicensingReservations licReservations) {
		this.licReservations = licReservations;
	}

	@Autowired
	public void setPartitionService(PartitionService partitionService) {
		this.partitionService = partitionService;
	}

	@Autowired
	public void setRulesBuilder(GlsRulesBuilder rulesBuilder) {
		this.rulesBuilder = rulesBuilder;
	}

	@Autowired
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	@Autowired
	public void setDbService(DbService db) {
		this.dbService = db;
	}

	@Autowired
	public void setLocksMap(LockRegistry locksMap) {
		this.locksMap = locksMap;
	}

	@Autowired
	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	/**
	 * Runs after injection and registers this bean with the event manager, so the Subscribe
	 * methods below receive events; eventManager must already be set.
	 */
	@PostConstruct
	public void registerToListenForEvents() {
		eventManager.register(this);
	}

	/**
	 * Creates rule engine handler for a model text.
	 * 
	 * @throws RulesException on error
	 */
	private RuleScriptSet buildEngine(String modelText) throws RulesException {
		return RuleScriptSet.parse(modelText);
	}

	/**
	 * Create rule enging built from saved model rules.
	 * 
	 * @throws RulesException
	 */
	private RuleScriptSet buildEngineFromRules(GlsRules rules) throws RulesException {
		return RuleScriptSet.fromRecord(rules);
	}

	/**
	 * Sets a new model text.
	 * 
	 * @throws com.tellenix.glservice.exceptions.RulesException 
	 */
	@Override
	public void installModel(GlsServerInstance serverInstance, String modelText) throws RulesException {
		// Unlike applyModelText, no partition update happens before the new engine is stored.
		// endWrite is in finally, so the lock is released and the completion event published even
		// if parsing throws.
		try {
			beginWrite(serverInstance);
			RuleScriptSet engine = buildEngine(modelText);
			storeEngine(serverInstance, engine);
		} finally {
			endWrite(serverInstance);
		}
	}

	/**
	 * Sets a model engine.
	 * 
	 * @throws com.tellenix.glservice.exceptions.RulesException 
	 */
	@Override
	public void applyRuleEngine(GlsServerInstance serverInstance, RuleEngine ruleEngine) throws RulesException {
		try {
			beginWrite(serverInstance);
			// Only RuleScriptSet instances are accepted; any other RuleEngine fails this cast
			// after the lock is taken, and finally still releases it.
			final RuleScriptSet engine = (RuleScriptSet) ruleEngine;
			// The previous engine's names let partitions move from the old name set to the new
			// engine; getEngine may build that previous engine from the DB if none is cached.
			final RuleScriptSet previousEngine = getEngine(serverInstance);
			partitionService.updatePartitions(serverInstance, engine, previousEngine.getNames());
			storeEngine(serverInstance, engine);
		} finally {
			endWrite(serverInstance);
		}
	}

	/**
	 * Sets a new model text.
	 * 
	 * @throws com.tellenix.glservice.exceptions.RulesException 
	 */
	@Override
	public void applyModelText(GlsServerInstance serverInstance, String modelText) throws RulesException {
		try {
			beginWrite(serverInstance);
			// Parsing happens under the write lock, so bad model text throws before partitions or
			// the engine map change.
			final RuleScriptSet engine = buildEngine(modelText);
			final RuleScriptSet previousEngine = getEngine(serverInstance);
			partitionService.updatePartitions(serverInstance, engine, previousEngine.getNames());
			storeEngine(serverInstance, engine);
		} finally {
			endWrite(serverInstance);
		}
	}

	private void storeEngine(final GlsServerInstance serverInstance, RuleScriptSet engine) {
		// Partitions are read after the caller's updatePartitions call, so the stored engine
		// carries the current partition set; the put replaces any cached engine for the ID.
		engine.applyPartitions(partitionService.getPartitions(serverInstance));
		engines.put(serverInstance.getServerInstanceId(), engine);
	}

	@Override
	public GlsServerInstance applyFeatureChange(final GlsServerInstance instance, final Signer signer,
			final Timestamp updateTime, final CapabilityResponseRecord rec) {
		// No write lock is taken here. The feature change goes to the partitions first, and the
		// engine is looked up for the returned instance.
		final GlsServerInstance updatedInstance = partitionService.featureChange(instance, signer, updateTime, rec);
		RuleScriptSet ruleScriptSet = getEngine(updatedInstance);
		// When the engine version differs from this table entry, partitions are updated using the
		// same engine's own names, the engine is reset, and the instance from updatePartitions is
		// returned; otherwise the instance from featureChange is returned as is.
		if (!ruleScriptSet.getVersion().equals(strings[53])) {
			final RuleScriptSet previousEngine = getEngine(updatedInstance);
			final GlsServerInstance finalInstance = partitionService.updatePartitions(updatedInstance, ruleScriptSet,
					previousEngine.getNames());
			ruleScriptSet.reset();
			return finalInstance;
		}
		return updatedInstance;
	}

	/**
	 * Processes request record through rules engine and generates a response.
	 */
	@Override
	public CapabilityResult processRequestRecord(GlsServerInstance serverInstance, CapabilityRequestRecord request) {
		// Evaluation uses the cached or lazily built engine and takes no lock.
		CapabilityResult response = getEngine(serverInstance).evaluate(serverInstance, partitionService, request);
		return response;
	}

	/**
	 * Processes capability query through rules engine and generates capability
	 * response.
	 */
	@Override
	public CapabilityResult processCapabilityQuery(GlsServerInstance serverInstance, CapabilityQuery query) {
		CapabilityResult result = getEngine(serverInstance).evaluate(serverInstance, partitionService, query);
		return result;
	}

	/**
	 * Processes GlsClient request through rules engine.
	 */
	@Override
	public CapabilityResult processClientRequest(GlsServerInstance serverInstance, GlsClient glsClient) {
		CapabilityResult result = getEngine(serverInstance).evaluate(serverInstance, partitionService, glsClient);
		return result;
	}

	/**
	 * Loads a new set of model rules
	 * 
	 * @param model          to load
	 * @return GlsRules - persisted set of rules
	 * @throws FlxException on the error
	 * @throws IOException
	 */
	@Override
	public GlsRules loadRules(GlsServerInstance serverInstance, String model) throws FlxException, IOException {

		// The model text is parsed first, so a parse error throws before the DB is read.
		final RuleScriptSet engine = buildEngine(model);
		// fetch model rules from DB, create if needed
		GlsRules rules = dbService.getRules(serverInstance);

		// Without stored rules a new record is built from the engine; otherwise the existing
		// record is updated from it. In both cases the model name is then set to the engine
		// version.
		if (null == rules) {
			rules = engine.buildRules(serverInstance, rulesBuilder);
		} else {
			rules = engine.saveTo(rules);
		}
		rules.setModelName(engine.getVersion());

		// The version check runs after the record is prepared but before any lock or save, so a
		// rejected model leaves both the DB and the engine map untouched. The allowed names are
		// joined with a table separator for the message.
		if (allowedModelNames.stream().noneMatch(engine.getVersion()::equalsIgnoreCase)) {
			throw new RulesException(strings[33],
					new Object[] { StringUtils.join(allowedModelNames, strings[5]) });
		}

		long stamp = 0;
		try {
			// A stamp of 0 is treated as not acquired, and the finally block unlocks only non-zero
			// stamps.
			stamp = locksMap.getReadLock(serverInstance.getServerInstanceId()).tryReadLock();
			// If a write lock is held at this moment, the load is also rejected with
			// ServiceBusyException rather than waiting.
			boolean writeLocked = locksMap.getLock(serverInstance.getServerInstanceId()).isWriteLocked();
			if (0 == stamp) {
				logger.info(strings[34]);
				throw new ServiceBusyException(strings[46]);
			}
			if (writeLocked) {
				logger.info(strings[42]);
				throw new ServiceBusyException(strings[9]);
			}

			// The engine is swapped before the rules are saved, so if saveRules throws, the new
			// engine stays cached in memory.
			applyRuleEngine(serverInstance, engine);
			rules = dbService.saveRules(rules);

		} finally {
			if (0 != stamp) {
				locksMap.getReadLock(serverInstance.getServerInstanceId()).unlockRead(stamp);
			}
		}

		return rules;
	}

	/**
	 * Runs in a licensing transaction under the write lock. Partitions are updated only when the
	 * cached engine's version equals this table entry, using the engine's own names as both old
	 * and new; for any other version the instance comes back unchanged.
	 */
	@LicensingTransaction
	public GlsServerInstance createOrUpdatePartitionsForModelDefinition(GlsServerInstance instance) {
		try {
			beginWrite(instance);

			final RuleScriptSet engine = getEngine(instance);
			if (!engine.getVersion().equals(strings[10])) {
				return instance;
			}
			return partitionService.updatePartitions(instance, engine, engine.getNames());
		} finally {
			endWrite(instance);
		}
	}

	// =========================================================================
	// Reservation server methods
	// =========================================================================

	/**
	 * Installs default model after deleting all model rules.
	 * 
	 * @throws java.io.IOException
	 * @throws com.tellenix.lm.FlxException
	 */
	@LicensingTransaction
	@Override
	public GlsRules installDefaultModelAfterDeletingRules(final GlsServerInstance serverInstance)
			throws IOException, FlxException {
		// The default model is installed only when the reservation list is empty; otherwise the
		// stored rules are returned as they are, which may be null.
		List rules = reservationService.getReservations(serverInstance);
		if (rules.isEmpty()) {
			final RuleScriptSet engine = RuleScriptSet.createDefault();
			GlsRules defaultRules = dbService.getRules(serverInstance);

			if (null == defaultRules) {
				defaultRules = engine.buildRules(serverInstance, rulesBuilder);
			} else {
				defaultRules = engine.saveTo(defaultRules);
			}

			defaultRules.setModelName(engine.getVersion());
			// Only the engine swap runs under the write lock; the rules are saved after the lock
			// is released and the completion event published.
			try {
				beginWrite(serverInstance);
				final RuleScriptSet previousEngine = getEngine(serverInstance);
				partitionService.updatePartitions(serverInstance, engine, previousEngine.getNames());
				storeEngine(serverInstance, engine);
			} finally {
				endWrite(serverInstance);
			}
			logger.debug(strings[25]);
			defaultRules = dbService.saveRules(defaultRules);
			return defaultRules;
		} else {
			return dbService.getRules(serverInstance);
		}
	}

	/**
	 * Installs default model after deleting all reservations.
	 * 
	 * @throws IOException
	 * @throws FlxException
	 */
	@LicensingTransaction
	@Override
	public GlsRules installDefaultModelAfterDeletingReservations(final GlsServerInstance serverInstance)
			throws IOException, FlxException {

		// Same flow as installDefaultModelAfterDeletingRules, plus clearing the licensing
		// reservations after the engine swap and before the rules are saved.
		List rules = reservationService.getReservations(serverInstance);

		if (rules.isEmpty()) {
			final RuleScriptSet engine = RuleScriptSet.createDefault();
			GlsRules defaultRules = dbService.getRules(serverInstance);

			if (null == defaultRules) {
				defaultRules = engine.buildRules(serverInstance, rulesBuilder);
			} else {
				defaultRules = engine.saveTo(defaultRules);
			}

			defaultRules.setModelName(engine.getVersion());
			try {
				beginWrite(serverInstance);
				final RuleScriptSet previousEngine = getEngine(serverInstance);
				partitionService.updatePartitions(serverInstance, engine, previousEngine.getNames());
				storeEngine(serverInstance, engine);
			} finally {
				endWrite(serverInstance);
			}
			logger.debug(strings[16]);

			licReservations.clearReservations(serverInstance);
			defaultRules = dbService.saveRules(defaultRules);
			return defaultRules;
		} else {
			logger.error(strings[14]);
			return dbService.getRules(serverInstance);
		}
	}

	private RuleScriptSet createEngine(GlsServerInstance serverInstance) {
		RuleScriptSet engine;
		// Runs inside computeIfAbsent from getEngine, so it must not modify the engines map
		// itself. A null DB record or a RulesException both yield the shared defaultEngine, and
		// the exception text is logged.
		GlsRules rules = dbService.getRules(serverInstance);

		try {
			engine = (null != rules) ? buildEngineFromRules(rules) : defaultEngine;
		} catch (RulesException e) {
			logger.fmtError(strings[41], new Object[] { ExceptionUtil.toString(e) });
			engine = defaultEngine;
		}

		return engine;
	}

	private RuleScriptSet getEngine(GlsServerInstance serverInstance) {
		// On the first call for an ID this reads the DB rules. Later calls return the cached
		// engine until removeEngine, a non-local purge event or a non-local completion event
		// removes it.
		return engines.computeIfAbsent(serverInstance.getServerInstanceId(),
				(key) -> createEngine(serverInstance));
	}

	@Override
	public String getModelText(GlsServerInstance serverInstance, boolean json) throws RulesException {
		RuleScriptSet ruleset = getEngine(serverInstance);
        // json selects the JSON rendering; otherwise the raw model text is returned.
        return json ? ruleset.toJson() : ruleset.getModel();
	}

	@Override
	public Object getEngineState(GlsServerInstance serverInstance) {
		RuleScriptSet ruleScriptSet = getEngine(serverInstance);
		return ruleScriptSet.getRuleTree();
	}

	/**
	 * Disables reservation model adding the default model and any permanent
	 * reservations.
	 * 
	 * @throws FlxException
	 */
	@Override
	public void refreshModelRules(final GlsServerInstance serverInstance) throws FlxException {
		// Acts only when reservations exist; with none, the method does nothing.
		List rules = reservationService.getReservations(serverInstance);
		if (!rules.isEmpty()) {
			final RuleScriptSet engine = RuleScriptSet.createFallback();
			GlsRules fallbackModel;

			try {
				fallbackModel = dbService.getRules(serverInstance);

				if (null == fallbackModel) {
					fallbackModel = engine.buildRules(serverInstance, rulesBuilder);
				} else {
					fallbackModel = engine.saveTo(fallbackModel);
				}
			} catch (RulesException | IOException e) {
				// Both parse failures and IO failures are wrapped in FlxException with a table
				// message.
				throw new FlxException(e, strings[26]);
			}

			fallbackModel.setModelName(engine.getVersion());
			// installModel parses the fallback text again under the write lock without updating
			// partitions; the rules are saved only after the lock is released.
			installModel(serverInstance, engine.getModel());
			dbService.saveRules(fallbackModel);
		}
	}

	/**
	 * Installs a model that contains credentials from stored GlsRules or permanent
	 * reservations.
	 * 
	 * @throws FlxException
	 */
	@Override
	public void installReservationModel(final GlsServerInstance serverInstance) throws FlxException {
		List rules = reservationService.getReservations(serverInstance);

		RuleScriptSet reservationModel;

		// With no reservations the default model is used; otherwise an engine is built from rules
		// mapped from the reservation list.
		if (rules.isEmpty()) {
			reservationModel = RuleScriptSet.createDefault();
		} else {
			reservationModel = buildEngineFromRules(ReservationMapper.toRules(rules));
		}

		GlsRules reservationModelRules;
		try {
			reservationModelRules = dbService.getRules(serverInstance);

			if (null == reservationModelRules) {
				reservationModelRules = reservationModel.buildRules(serverInstance, rulesBuilder);
			} else {
				reservationModelRules = reservationModel.saveTo(reservationModelRules);
			}
		} catch (RulesException | IOException e) {
			throw new FlxException(e, strings[45]);
		}

		reservationModelRules.setModelName(reservationModel.getVersion());
		// applyModelText parses the text again and, unlike refreshModelRules, updates partitions
		// from the previous engine's names before storing it.
		applyModelText(serverInstance, reservationModel.getModel());

		dbService.saveRules(reservationModelRules);
	}

	@Override
	public void removeEngine(GlsServerInstance serverInstance) {
		// Only the in-memory cache entry is dropped; the next getEngine rebuilds it from the DB.
		engines.remove(serverInstance.getServerInstanceId());
	}

	/**
	 * Validates if server GLS configuration is supported by this library.
	 * 
	 * @throws FlxException if configuration is not supported
	 */
	@Override
	public void validateModelSupported(GlsServerInstance serverInstance) throws FlxException {
		// The stored record goes straight to buildEngineFromRules, and only the version of the
		// resulting engine is checked.
		GlsRules dbRules = dbService.getRules(serverInstance);

		RuleScriptSet engine;

		try {
			engine = buildEngineFromRules(dbRules);
		} catch (RulesException e) {
			throw new FlxException(e, strings[37]);
		}
		// Case-insensitive match against the two allowed names; the rejected version is appended
		// to the error message.
		if (allowedModelNames.stream().noneMatch(engine.getVersion()::equalsIgnoreCase)) {
			throw new FlxException(strings[24] + engine.getVersion());
		}
	}

	/**
	 * Ensures that the current model is not a restricted one.
	 * 
	 * @throws FlxException
	 */
	@Override
	public void validateModelNotRestricted(GlsServerInstance serverInstance) throws FlxException {
		GlsRules dbRules = dbService.getRules(serverInstance);
		try {
			RuleScriptSet engine = buildEngineFromRules(dbRules);
			// Only a case-insensitive match on this one table entry counts as restricted; any
			// parse failure is wrapped with its own message.
			if (engine.getVersion().equalsIgnoreCase(strings[49])) {
				throw new FlxException(strings[44]);
			}
		} catch (RulesException e) {
			throw new FlxException(e, strings[19]);
		}
	}

	/**
	 * Removes all permanent reservation including GlsClients and Capability records
	 * used in installReservationModel.
	 * 
	 * @throws FlxException
	 */
	@Override
	public void purgeReservations(final GlsServerInstance serverInstance) throws FlxException {
		logger.debug(strings[50]);
		// The reservation groups are deleted and the instance removed through one EntitySaver;
		// flush is called last, after both have been handed to it.
		EntitySaver entitySaver = new EntitySaver(dbService, reservationService);
		licReservations.deleteAllReservationGroups(serverInstance, entitySaver);
		entitySaver.removeInstance(serverInstance);
		entitySaver.flush();
	}

	// =========================================================================
	// Methods for managing write locks
	// =========================================================================
	/**
	 * Checks if the server holds a write lock.
	 */
	public boolean hasWriteLock(GlsServerInstance serverInstance) {
		return writeLockStamps.containsKey(serverInstance.getServerInstanceId());
	}

	// Purpose of this method is to acquire write lock on server instance and
	// prevent any modifications to services while model is updated.
	private void beginWrite(GlsServerInstance serverInstance) {

		// writeLock blocks until the lock is free. The stamp is stored before the ModelUpdateEvent
		// is published, and endWrite needs it to unlock.
		String siId = serverInstance.getServerInstanceId();
		logger.trace(strings[11] + siId);

		final ServerLock lock = locksMap.getLock(siId);

		long stamp = lock.writeLock();
		logger.trace(strings[48] + siId + strings[15] + stamp);

		writeLockStamps.put(siId, stamp);
		eventManager.publish(new ModelUpdateEvent(siId));
		logger.trace(strings[1] + siId);
	}

	// Purpose of this method is to release lock on server instance so that other
	// operations can continue.
	private void endWrite(GlsServerInstance serverInstance) {

		String siId = serverInstance.getServerInstanceId();
		// The stamp is removed first, so a repeated endWrite or the completion listener finds
		// nothing to unlock. An IllegalMonitorStateException from an already released stamp is
		// swallowed, and the completion event is published whether or not a stamp was found.
		Long stamp = writeLockStamps.remove(siId);

		if (stamp != null) {
			ServerLock lock = locksMap.getLock(siId);
			try {
				lock.unlockWrite(stamp);
				logger.trace(strings[35] + siId + strings[20] + stamp);
			} catch (IllegalMonitorStateException e) {
				// Ignore.
			}
		}
		eventManager.publish(new ModelUpdateCompletedEvent(siId));
		logger.trace(strings[39] + siId);
	}

	@Subscribe
	public void listenModelUpdateEvent(final ModelUpdateEvent event) {
		// For non-local events, this releases any write lock recorded for the ID and cancels an
		// old timer. It then arms a new expiry timer and finally takes the write lock itself,
		// blocking until the lock is free.
		String serverInstanceId = event.getServerInstanceId();

		logger.debug(new StringBuilder().append(strings[52]).append(event)
				.append(strings[27]).append(serverInstanceId)
				.append("").toString());

		ServerLock lock = locksMap.getLock(serverInstanceId);

		if (EventScope.LOCAL == event.getScope()) {
			logger.debug(strings[12] + serverInstanceId + strings[2]);
			return;
		}

		try {
			// An existing write lock is released only through the stamp recorded here; a lock held
			// under an unrecorded stamp stays held, and the writeLock call below waits for it.
			if (lock.isWriteLocked()) {
				Long previousStamp = writeLockStamps.get(serverInstanceId);
				logger.debug(strings[7] + serverInstanceId + strings[21] + previousStamp + strings[30]);
				if (previousStamp != null) {
					try {
						lock.unlockWrite(previousStamp);
					} catch (IllegalMonitorStateException e) {
						// Ignore.
					}
				}
				// if there's an expiry timer on this, we have to kill it
				cancelExpiryTimer(serverInstanceId);
			}

			Timer timer = new Timer();
			ExpiryTask task = new ExpiryTask(this, serverInstanceId, lock);
			// The delay comes from the system property named by a table entry, read with
			// Long.getLong, and defaults to 300000 ms, which is five minutes.
			timer.schedule(task, Long.getLong(strings[28], 300000L));
			expiryTimers.put(serverInstanceId, timer);
		} catch (Throwable e) {
			// On any failure the lock is still taken and its stamp recorded before rethrowing, so
			// the state matches the normal path.
			long stamp = lock.writeLock();
			writeLockStamps.put(serverInstanceId, stamp);
			logger.debug(strings[18] + stamp + strings[0] + serverInstanceId + strings[29]);
			throw e;
		}
		long stamp = lock.writeLock();
		writeLockStamps.put(serverInstanceId, stamp);
		logger.debug(strings[8] + stamp + strings[31] + serverInstanceId + strings[43]);
	}

	@Subscribe
	public void listenInstancePurgeEvent(final InstancePurgeEvent event) {
		logger.info(strings[47]);
		// Only non-local purge events drop the cached engine.
		if (EventScope.LOCAL != event.getScope()) {
			logger.info(strings[13]);
			engines.remove(event.getServerInstanceId());
		}
	}

	@Subscribe
	public void listenModelUpdateCompletedEvent(final ModelUpdateCompletedEvent event) {
		String serverInstanceId = event.getServerInstanceId();
		ServerLock lock = locksMap.getLock(serverInstanceId);

		if (serverInstanceId == null) {
			logger.error(strings[17]);
			return;
		}

		if (lock == null) {
			logger.error(strings[3]);
			return;
		}

		// When the lock is write-locked, the recorded stamp is removed and released, and for
		// non-local events the cached engine is dropped so the next getEngine reloads from the DB.
		// The expiry timer is cancelled on every path that reaches the end.
		if (lock.isWriteLocked()) {
			Long writeLockStamp = writeLockStamps.remove(serverInstanceId);
			if (writeLockStamp == null) {
				logger.error(strings[51] + serverInstanceId + strings[4]);
			} else {
				logger.debug(strings[38] + writeLockStamp + strings[0] + serverInstanceId + strings[40]);
				try {
					lock.unlockWrite(writeLockStamp);
				} catch (IllegalMonitorStateException e) {
					// ignore
				}
			}

			if (EventScope.LOCAL != event.getScope()) {
				logger.debug(strings[6] + serverInstanceId);
				engines.remove(serverInstanceId);
			}
		} else {
			logger.debug(strings[36] + serverInstanceId + strings[23]);
		}

		cancelExpiryTimer(serverInstanceId);
	}

	private void cancelExpiryTimer(String serverInstanceId) {
		// Removing before cancelling means a second call for the same ID finds no timer and does
		// nothing.
		Timer timer = expiryTimers.remove(serverInstanceId);
		if (timer != null) {
			logger.debug(strings[22] + serverInstanceId);
			timer.cancel();
		}
	}

	/**
	 * Returns the live map rather than a copy, so callers see and affect the same engine cache.
	 */
	Map<String, RuleScriptSet> getEngines() {
		return engines;
	}

	@VisibleForTesting
	Map<String, Timer> getModelUpdateExpiryTimerMap() {
		return expiryTimers;
	}

	/**
	 * Static accessors that hand out the instance's live stamp and timer maps rather than copies.
	 */
	static Map getWriteLockStamps(ModelRulesService service) {
		return service.writeLockStamps;
	}

	static FormatLogger getLogger() {
		return logger;
	}

	static Map getExpiryTimers(ModelRulesService service) {
		return service.expiryTimers;
	}
}
