/*
 * Applies the database changes for clients that are dropped, returned or checked in. The client
 * record is marked returned and given an expiry, a DROPPED or EXPIRED copy may be saved, and each
 * returned usage is replayed through a LicensingContext. dropClient and dropClientByHostId look
 * clients up and hand them to returnClients. updateClientUsages handles one client's check-in, and
 * refreshClientUsages reprocesses the usages of a client that has not expired. All four paths meet
 * in processUsages, which passes shared slice and usage lists to every context and batch-saves
 * whatever they hold at the end.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.HostIdUrlCodec;
import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.entities.GlsFeatureSliceEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.events.EventAttribute;
import com.tellenix.glservice.events.ServerEventType;
import com.tellenix.glservice.events.ServerEvents;
import com.tellenix.glservice.interfaces.ClientActivityRecorder;
import com.tellenix.glservice.interfaces.RulesCache;
import com.tellenix.glservice.interfaces.ReservationProcessingService;
import com.tellenix.glservice.interfaces.configuration.LicensingConfiguration;
import com.tellenix.glservice.interfaces.conversions.ClientConversionBean;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.licensing.ClientReturnResult;
import com.tellenix.glservice.interfaces.licensing.LicensingDbUpdates;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.repositories.GlsClientRepository;
import com.tellenix.glservice.repositories.GlsFeatureSliceRepository;
import com.tellenix.glservice.repositories.GlsUsageRepository;
import com.tellenix.glservice.types.GlsHostIdImplementation;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Applies the database updates for dropping and returning clients and for
 * processing their usages.
 */

public class LicensingDbUpdatesImplementation implements LicensingDbUpdates {
    /**
     * Assigned at the end of the static initializer, after STRINGS is filled.
     */
    private static final FormatLogger logger;

    private LicensingConfiguration configuration;
    private ClientConversionBean cliConversions;
    private DbService dbService;
    private ServerEvents serverEvents;
    private ClientActivityRecorder clientActivity;
    private LicensingOperations processFeatureRequestParameterHelper;
    private GlsClientRepository clientRepository;
    private GlsFeatureSliceRepository featureSliceRepository;
    private GlsUsageRepository usageRepository;
    private RulesCache rulesCache;
    private ReservationProcessingService reservationProcessingService;
    /**
     * Fifteen message texts, read by index for exception messages and log lines throughout the
     * class; filled once in the static initializer.
     */
    private static final String[] STRINGS;

    // Decodes the message table from its packed form
    static {
        // Builds the table chunk by chunk: each chunk is cut from the packed text, transformed,
        // interned and stored in the next slot. A second pass with a different key and start
        // length runs once the first packed text is used up.
        String[] decoded = new String[15];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '!';
        int offset = -1;
        int key = 45;
        boolean lastPart = false;
        if (packedLength > 0)
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles through seven fixed values by character position, so positions 0
                // and 7 share a mask.
                switch (index % 7) {
                    case 0:
                        mask = 83;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 17;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 42;
                        break;
                    default:
                        mask = 58;
                        break;
                }
                // Each character is XOR-ed with key ^ mask, so the same character decodes
                // differently at different positions and in different passes.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // The character right after a chunk gives the length of the next chunk; offset then
            // moves past it because of the pre-increment at the top of the loop.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = '\u0012';
            offset = -1;
            key = 123;
        }
        STRINGS = decoded;
        logger = FormatLogger.getLogger(LicensingDbUpdatesImplementation.class);
    }

    public ReservationProcessingService getReservationProcessingService() {
        return reservationProcessingService;
    }

    /**
     * Collaborators are all set through Spring setter injection, so none is final and each must be
     * wired before any licensing call.
     */
    @Autowired
    public void setReservationProcessingService(ReservationProcessingService service) {
        this.reservationProcessingService = service;
    }

    @Autowired
    public void setRulesCache(RulesCache rulesCache) {
        this.rulesCache = rulesCache;
    }

    @Autowired
    public void setConfiguration(LicensingConfiguration configuration) {
        this.configuration = configuration;
    }


    @Autowired
    public void setCliConversions(ClientConversionBean cliConversions) {
        this.cliConversions = cliConversions;
    }


    @Autowired
    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }


    @Autowired
    public void setServerEvents(ServerEvents serverEvents) {
        this.serverEvents = serverEvents;
    }


    @Autowired
    public void setClientActivity(ClientActivityRecorder clientActivity) {
        this.clientActivity = clientActivity;
    }


    /**
     * The qualifier picks the LicensingOperations bean named reqparamhelper; processUsages calls
     * its applyContext for every returned usage.
     */
    @Autowired
    @Qualifier("reqparamhelper")
    public void setProcessFeatureRequestParameterHelper(LicensingOperations processFeatureRequestParameterHelper) {
        this.processFeatureRequestParameterHelper = processFeatureRequestParameterHelper;
    }


    @Autowired
    public void setClientRepository(GlsClientRepository clientRepository) {
        this.clientRepository = clientRepository;
    }


    @Autowired
    public void setFeatureSliceRepository(GlsFeatureSliceRepository featureSliceRepository) {
        this.featureSliceRepository = featureSliceRepository;
    }


    @Autowired
    public void setUsageRepository(GlsUsageRepository usageRepository) {
        this.usageRepository = usageRepository;
    }


    /**
     * Drops the clients found by host id or by UUID; exactly one of the two
     * must be given.
     *
     * @param glsServerInstance
     * @return the record of the dropped client, or null
     * @throws FlxException
     */
    @LicensingTransaction
    public GlsClient dropClient(GlsServerInstance glsServerInstance, GlsHostid clientHostId, byte[] uuid)
            throws FlxException {

        // The two checks require exactly one lookup key: passing both, or neither, throws
        // FlxException with a message from the table before any database access.
        if ((clientHostId != null) && (uuid != null)) {
            throw new FlxException(STRINGS[3]);
        }
        if ((clientHostId == null) && (uuid == null)) {
            throw new FlxException(STRINGS[11]);
        }
        // The list found here, possibly empty, goes straight to returnClients, whose result is the
        // last drop record created or null.
        List<GlsClient> hostId = dbService.findClients(glsServerInstance, clientHostId, uuid);
        return this.returnClients(glsServerInstance, hostId);
    }

    @LicensingTransaction
    public boolean dropClientByHostId(final GlsServerInstance instance, final GlsHostid clientHostId,
            final boolean isProducer) throws FlxException {
        final List<GlsClient> clients = dbService.findClientsByHostId(instance, clientHostId);
        final GlsClient returnClient = this.returnClients(instance, clients);
        // Only non-producer drops that produced a record stamp the instance's last drop time and
        // save the instance.
        if (!isProducer && (returnClient != null)) {
            instance.getDropClientData().setLastClientDropTime(dbService.getCurrentTimestamp());
            instance.save(dbService);
        }
        // When dropped records are disabled, returnClients never creates one and returns null, so
        // this flag keeps the result true even if no client was found.
        return returnClient != null || configuration.isDroppedRecordDisabled(instance);
    }

    /**
     * Returns the given clients and records their returned usages.
     *
     * @param clients
     * @param glsServerInstance
     * @return the last dropped client record, or null
     */
    GlsClient returnClients(final GlsServerInstance glsServerInstance, final List<GlsClient> clients) {
        // One database timestamp is shared by every drop record and usage update made in this
        // call.
        final Timestamp nowTs = dbService.getCurrentTimestamp();
        final String[] guard = LicensingConfigurationSource$ConfigSource.getStrings();
        GlsClient dropRecord = null;
        for (final GlsClient dbClient : clients) {

            // Read per client, inside the loop, so each iteration uses the current configuration
            // value.
            final boolean deleteSyncedFloatOut = configuration.isDeleteSyncedFloatOut(glsServerInstance);
            if (guard != null) {
                return dbClient;
            }

            // A client already marked returned gets no drop record and no usage processing. It is
            // only deleted, and only when synced float-out deletion is on.
            if (dbClient.getConcurrentReturned()) {
                if (deleteSyncedFloatOut) {
                    if (logger.isTraceEnabled()) {
                        logger.fmtTrace(STRINGS[7], new Object[] { LogFormatter.formatClient(dbClient) });
                    }
                    clientActivity.recordDeletion(glsServerInstance);
                    dbService.deleteSyncedClientsByIds(Collections.singletonList(dbClient.getId()));
                }
                continue;
            }
            // The expiry comes from the client's last update time, not from nowTs, so the returned
            // client expires as of that update.
            final long expiry = dbClient.getUpdateTime().getMilliseconds();

            // Usages are fetched before the client is changed and saved, and are processed after
            // the drop record exists.
            final List<GlsUsage> usages = dbService.findUsagesByClient(dbClient);

            if (logger.isTraceEnabled()) {
                logger.fmtTrace(STRINGS[5], new Object[] { LogFormatter.formatClient(dbClient) });
            }
            dbClient.setExpires(new Date(expiry));
            dbClient.setConcurrentReturned(true);
            // The saved instance is used from here on, both as the source of the drop copy and for
            // deletion.
            final GlsClient savedClient = clientRepository.save((GlsClientEntity) dbClient);

            // The DROPPED copy is stamped with nowTs and saved separately from the original
            // client.
            if (!configuration.isDroppedRecordDisabled(glsServerInstance)) {
                dropRecord = this.createDroppedClient(glsServerInstance, nowTs, savedClient);
                dropRecord = clientRepository.save((GlsClientEntity) dropRecord);
            }
            // The dropped record, if any, captures the usages returned by the client
            GlsClient expiredRecord;
            // Usages are charged to the drop record when one exists. dropRecord also carries over
            // past skipped clients: for clients A (unreturned) then B (already returned), the
            // method returns A's record.
            if (dropRecord != null) {
                expiredRecord = dropRecord;
            } else {
                expiredRecord = savedClient;
            }
            this.processUsages(glsServerInstance, usages, nowTs, expiredRecord);

            // Deletion happens after processUsages so that usage processing still sees the saved
            // client.
            if (deleteSyncedFloatOut) {
                if (logger.isTraceEnabled()) {
                    logger.fmtTrace(STRINGS[13], new Object[] { LogFormatter.formatClient(savedClient) });
                }
                clientActivity.recordDeletion(glsServerInstance);
                dbService.deleteSyncedClientsByIds(Arrays.asList(savedClient.getId()));
            }
            if (guard != null) {
                break;
            }
        }

        // Null when the list is empty, when every client was already returned, or when dropped
        // records are disabled.
        return dropRecord;
    }

    /**
     * Creates an expired copy of the client.
     *
     * @param dropTs
     * @param glsServerInstance
     * @param glsClient
     * @return the expired copy
     */
    private GlsClient expireClient(final GlsServerInstance glsServerInstance, final Timestamp dropTs,
            final GlsClient glsClient) {
        // Same steps as createDroppedClient except for the EXPIRED status. The copy is expired at
        // dropTs, loses its request mapping, and is joined to the instance before the caller saves
        // it.
        final GlsClient dropRecord = cliConversions.copyClient(glsServerInstance, glsClient, dropTs);
        dropRecord.setConcurrentReturned(true);
        dropRecord.setServedStatus(SharedConstants.PropServedStatus.EXPIRED);
        dropRecord.setExpires(dropTs.toDate());
        dropRecord.setRequestMapping(null);
        glsServerInstance.join(dropRecord);
        return dropRecord;
    }

    @Override
    public ClientReturnResult updateClientUsages(GlsServerInstance glsServerInstance, GlsClient client) {
        final String[] guard = LicensingConfigurationSource$ConfigSource.getStrings();
        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[6] + LogFormatter.formatClient(client) + STRINGS[4]
                    + LogFormatter.describeUsages(client.getUsages()));
        }

        // The check-in is recorded first, even for a client with no usages.
        clientActivity.recordCheckin(glsServerInstance);

        ClientReturnResult result = new ClientReturnResult();
        final List<GlsUsage> clientUsages = client.getUsages();
        // With no usages there are no database writes, and the result simply carries the client's
        // existing expiry.
        if (!clientUsages.isEmpty()) {
            // Wall-clock time is used here, whereas returnClients takes its time from dbService.
            final Timestamp nowTs = new Timestamp(System.currentTimeMillis(), SharedConstants.PropTimeUnits.MILLISECONDS);
            GlsClient dropRecord = null;
            // The expiry starts at the update time. Unless the client is undone, it is extended by
            // the smallest metered undo interval, in seconds, among the original usages. For
            // example, update time 1,000,000 ms with intervals 60 and 300 gives 1,060,000 ms.
            long expiry = client.getUpdateTime().getMilliseconds();
            updateExpiry: {
                if (!client.getUndone()) {
                    final List<GlsUsage> origUsages = dbService.getOriginalUsages(clientUsages);
                    if (!origUsages.isEmpty()) {
                        // Starts at Long.MAX_VALUE so the first interval always wins Math.min. It
                        // is only added when at least one original usage exists.
                        long undoInterval = Long.MAX_VALUE;
                        for (final GlsUsage originalUsage : origUsages) {
                            undoInterval = Math.min(undoInterval, originalUsage.getFeature().getMeteredUndoInterval());
                            if (guard != null) {
                                break updateExpiry;
                            }
                        }
                        expiry += undoInterval * 1000L;
                    }
                }
                client.setExpires(new Date(expiry));
                client.setConcurrentReturned(true);
                // The client is reassigned to the saved instance so the copy, the result and the
                // deletion all use it.
                client = clientRepository.save((GlsClientEntity) client);
            }

            // Unless disabled or running as backup, keep an expired copy of the client

            if (!configuration.isDroppedRecordDisabled(glsServerInstance)
                    && glsServerInstance.getFailOverRole() != SharedConstants.FailOverRole.BACKUP) {
                // A copy is kept unless dropped records are disabled or the instance is the
                // failover backup; on a backup, usages are charged to the client itself.
                logger.fmtDebug(STRINGS[1], new Object[] { client.getHostid() });
                dropRecord = this.expireClient(glsServerInstance, nowTs, client);
                clientRepository.save((GlsClientEntity) dropRecord);
            }
            if (dropRecord != null) {
                // Only the usages dbService selects for return are processed, not the full client
                // usage list.
                this.processUsages(glsServerInstance, dbService.getUsagesToReturn(clientUsages), nowTs, dropRecord);
            } else {
                this.processUsages(glsServerInstance, dbService.getUsagesToReturn(clientUsages), nowTs, client);
            }
            if (guard != null) {
                logger.fmtDebug(STRINGS[14], new Object[] { client });
            }
        } else {
            logger.fmtDebug(STRINGS[14], new Object[] { client });
        }

        // Read after the usages are processed, so the delete below always follows them.
        final boolean deleteSyncedFloatOut = configuration.isDeleteSyncedFloatOut(glsServerInstance);

        // The expiry is taken from the saved client, which holds the extended value when usages
        // existed.
        result.setExpires(client.getExpires());
        result.markDone();

        if (deleteSyncedFloatOut) {
            // A CLIENT_DELETE event carrying the instance id and host id is fired before the
            // record is deleted.
            serverEvents.event(ServerEventType.CLIENT_DELETE)
                    .with(EventAttribute.INSTANCE, glsServerInstance.getServerInstanceId())
                    .with(EventAttribute.HOSTID, client.getHostid())
                    .fire();
            if (logger.isTraceEnabled()) {
                logger.fmtTrace(STRINGS[10], new Object[] { client.getRequestHostid() });
            }
            clientActivity.recordDeletion(glsServerInstance);
            dbService.deleteSyncedClientsByIds(Arrays.asList(client.getId()));
        }
        return result;
    }

    /**
     * Processes the returned usages against the given client record and saves
     * the changed slices and usages.
     *
     * @param glsServerInstance
     * @param floatUsges
     * @param nowTs
     * @param returnRecord
     */
    private void processUsages(GlsServerInstance glsServerInstance, List<GlsUsage> floatUsges, Timestamp nowTs,
            GlsClient returnRecord) {
        // Also read by updateClientUsages, returnClients and refreshClientUsages; non-null values
        // change their loop flow.
        final String[] guard = LicensingConfigurationSource$ConfigSource.getStrings();
        // These lists are shared by every LicensingContext built below; whatever they hold is
        // batch-saved once after the loop.
        final List<GlsFeatureSliceEntity> sliceState = new ArrayList<>();
        final List<GlsUsageEntity> usageState = new ArrayList<>();
        // One recorder and one expiry calculator serve all usages in this call, with the
        // calculator fixed at nowTs.
        final DefaultCapabilityOutcome recorder = new DefaultCapabilityOutcome();
        final LicenseExpiryCalculator licExpiryCalc = new LicenseExpiryCalculator(configuration, nowTs.toDate(),
                glsServerInstance, 0, null);

        for (final GlsUsage floatUsage : floatUsges) {
            final GlsFeatureSlice slice = floatUsage.getFeatureSlice();
            if (guard != null) {
                return;
            }
            String fname, fvers;
            // Name and version come from the usage's slice when it has one, otherwise from its
            // feature, which must then be non-null.
            if (slice != null) {
                fname = slice.getFeatureName();
                fvers = slice.getFeatureVersion();
            } else {
                final GlsFeature feature = floatUsage.getFeature();
                fname = feature.getFeatureName();
                fvers = feature.getFeatureVersion();
            }
            // The entry carries the use count negated and as given; a usage count of 3 yields -3
            // and 3.
            final FeatureEntry entry = new FeatureEntry(fname, fvers, -floatUsage.getUseCount(), 0L,
                    floatUsage.getUseCount(), false);
            if (slice != null) {
                entry.addSliceId(slice.getId());
                entry.setSlices(Collections.singletonList(slice));
            }
            // The persistent item counter starts at the usage's count and is handed to the
            // context.
            final AtomicLong numPersistentItems = new AtomicLong(floatUsage.getUseCount());
            // The model is recomputed for every usage against the return record, not once per
            // call.
            ModelResult res = rulesCache.computeModeledResult(glsServerInstance, returnRecord);
            LicensingContext ctx = new LicensingContext(glsServerInstance, returnRecord, recorder, sliceState,
                    usageState, licExpiryCalc, entry, numPersistentItems, nowTs, res);
            try {
                // Reservations are looked up only for the model named by table entry 2. The second
                // collected host id, when there are at least two, is passed as the alternate host:
                // for collected ids A and B, B is passed; for A alone, the Optional is empty.
                if (res.getModelName().equalsIgnoreCase(STRINGS[2])) {
                    GlsHostIdImplementation newHostId = null;
                    final List<HostId> roamHosts = HostIdUrlCodec.parseHostIds(returnRecord.getCollectedHostIds());
                    if (!roamHosts.isEmpty() && roamHosts.size() > 1) {
                        final HostId hostId = roamHosts.get(1);
                        newHostId = new GlsHostIdImplementation(hostId.getValue(), hostId.getType());
                    }
                    ctx.setReservations(reservationProcessingService.getReservations(glsServerInstance,
                            returnRecord.getHostid(), Optional.ofNullable(newHostId)));
                }
                processFeatureRequestParameterHelper.applyContext(ctx);
            } catch (FlxException ex) {
                logger.fmtDebug(STRINGS[9], new Object[] { returnRecord });

            }
            if (guard != null) {
                break;
            }
        }
        // Each slice applies its memento before the batch save. Slices are saved before usages.
        sliceState.forEach(GlsFeatureSliceEntity::useMemento);
        featureSliceRepository.saveAllInBatch(sliceState);
        usageRepository.saveAllInBatch(usageState);
    }

    public void refreshClientUsages(GlsClient client, GlsServerInstance glsServerInstance) {
        final String[] guard = LicensingConfigurationSource$ConfigSource.getStrings();
        // Expired clients are skipped and only traced.
        if (client.getServedStatus() != SharedConstants.PropServedStatus.EXPIRED) {
            final Timestamp nowTs = new Timestamp(System.currentTimeMillis(), SharedConstants.PropTimeUnits.MILLISECONDS);
            // Usages come from the database, not from the client object, and are charged to the
            // client itself, with no copy made.
            final List<GlsUsage> clientUsges = dbService.findUsagesByClient(client);
            if (!clientUsges.isEmpty()) {
                logger.fmtTrace(STRINGS[12], new Object[] { clientUsges });
                this.processUsages(glsServerInstance, clientUsges, nowTs, client);
                if (guard == null) {
                    return;
                }
            }
            // Reached when the client has no stored usages.
            logger.trace(STRINGS[8]);
        } else {
            logger.trace(STRINGS[0]);
        }
    }

    /**
     * Create client which now records usages that were returned
     *
     * @param dropTs
     * @param glsServerInstance
     * @param glsClient
     * @return the dropped copy
     */
    private GlsClient createDroppedClient(GlsServerInstance glsServerInstance, Timestamp dropTs, GlsClient glsClient) {
        // The copy takes dropTs as its time, gets DROPPED status, is marked returned and expired
        // at dropTs, and loses its request mapping. The caller saves it.
        final GlsClient dropRecord = cliConversions.copyClient(glsServerInstance, glsClient, dropTs);
        dropRecord.setServedStatus(SharedConstants.PropServedStatus.DROPPED);
        dropRecord.setConcurrentReturned(true);
        dropRecord.setExpires(dropTs.toDate());
        dropRecord.setRequestMapping(null);
        glsServerInstance.join(dropRecord);
        return dropRecord;
    }

}
