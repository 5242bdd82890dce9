/*
 * Turns sync traffic from another license server into local license state. processPropertyMap
 * checks an incoming property map and returns a signed SyncMessageRecord. processMeteredSummary
 * copies metered usage counts from such a record onto feature slices. processClientSyncRecord and
 * recoverClientsAndUsagesFromBackOffice replace a host's latest client with one built from a
 * ClientSync and add usage rows against the matching slices. setLastSyncTime and
 * resetMaintenanceEndTime stamp and save the server instance. The private helpers split requested
 * reservation counts across candidate licenses and merge the results per feature. All methods
 * share the injected beans, the repositories and a static message table filled by the class
 * initializer.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.db.EntitySaver;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.entities.GlsFeatureSliceEntity;
import com.tellenix.glservice.entities.GlsRequestMappingEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.exceptions.ReservationException;
import com.tellenix.glservice.conversions.TimestampConversions;
import com.tellenix.glservice.interfaces.SyncProcessor;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.conversions.ClientConversionBean;
import com.tellenix.glservice.interfaces.conversions.FeatureConversionBean;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.licensing.FeatureHolder;
import com.tellenix.glservice.interfaces.licensing.LicensingDbFinder;
import com.tellenix.glservice.interfaces.licensing.LicensingDbUpdates;
import com.tellenix.glservice.interfaces.licensing.ServedFeatureDetailsCollection;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostIdBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMappingBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceSyncData;
import com.tellenix.glservice.interfaces.sync.SyncMessageProcessor;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.repositories.GlsClientRepository;
import com.tellenix.glservice.repositories.GlsFeatureRepository;
import com.tellenix.glservice.repositories.GlsFeatureSliceRepository;
import com.tellenix.glservice.repositories.GlsRequestMappingRepository;
import com.tellenix.glservice.repositories.GlsUsageRepository;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.ReservationEntryState;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropServedStatus;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.ErrorRecord;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.MeteredUsageSummary;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of SyncMessageProcessor.
 */
public class SyncMessageProcessorImpl
        implements SyncMessageProcessor, SyncProcessor {

    /**
     * Assigned in the static initializer, right after the message table is built.
     */
    private static final FormatLogger logger;

    private FeatureConversionBean featureConverter;

    private LicensingDbFinder dbFinder;

    private LicensingDbUpdates dbUpdater;

    private DbService dbService;

    private GlsHostIdBuilderBean hostidBean;

    private ClientConversionBean clientConversions;

    private GlsRequestMappingBuilder requestMappingBuilder;

    /**
     * Read per server instance to choose between purging and expiring an old client, and whether
     * back-office recovery is skipped.
     */
    private ServerConfiguration configuration;
    /**
     * Slice lookups go by server instance, feature id and partition name, and every caller uses
     * only the first match.
     */
    private GlsFeatureSliceRepository featureSliceRepository;
    private GlsClientRepository clientRepository;
    private GlsRequestMappingRepository mappingRepository;
    private GlsUsageRepository usageRepository;
    private GlsFeatureRepository featureRepository;
    /**
     * Log and exception texts, read by fixed index. The static initializer fills 22 entries, and
     * the highest index read in this class is 21.
     */
    private static final String[] messages;

    @Autowired
    public void setFeatureConverter(
            FeatureConversionBean featureConverter) {
        this.featureConverter = featureConverter;
    }

    @Autowired
    public void setDbFinder(LicensingDbFinder dbFinder) {
        this.dbFinder = dbFinder;
    }

    @Autowired
    public void setDbUpdater(LicensingDbUpdates dbUpdater) {
        this.dbUpdater = dbUpdater;
    }

    @Autowired
    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }

    @Autowired
    public void setHostidBean(GlsHostIdBuilderBean hostidBean) {
        this.hostidBean = hostidBean;
    }

    @Autowired
    public void setClientConversions(
            ClientConversionBean clientConversions) {
        this.clientConversions = clientConversions;
    }

    @Autowired
    public void setConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Autowired
    public void setRequestMappingBuilder(
            GlsRequestMappingBuilder requestMappingBuilder) {
        this.requestMappingBuilder = requestMappingBuilder;
    }

    @Autowired
    public void setUsageRepository(GlsUsageRepository usageRepository) {
        this.usageRepository = usageRepository;
    }

    @Autowired
    public void setMappingRepository(GlsRequestMappingRepository mappingRepository) {
        this.mappingRepository = mappingRepository;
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
    public void setFeatureRepository(GlsFeatureRepository featureRepository) {
        this.featureRepository = featureRepository;
    }

    /**
     * Runs in a licensing transaction. It clears any maintenance end time, then stamps the last
     * server sync session with the database clock. It returns the instance that saveServerInstance
     * returns, and callers should keep using that one.
     */
    @LicensingTransaction
    @Override
    public GlsServerInstance resetMaintenanceEndTime(GlsServerInstance server) {
        // The reset and its info log happen only when a nonzero end time is present, so an
        // instance already at 0 is not logged again.
        if (server.getMaintenanceEndTime().getSeconds() != 0) {
            server.setMaintenanceEndTime(0);
            logger.info(messages[19]);
        }
        // The session time is stamped on every call, whether or not the maintenance time changed.
        server.getSyncData().setLastServerSyncSessionTime(dbService.getCurrentTimestamp());
        return dbService.saveServerInstance(server);
    }

    /**
     * Checks run in a fixed order. An ERROR map is turned into an exception that carries the error
     * record's messages. Any other type that is not SYNC_MESSAGE is rejected with its type. Only
     * then is a signed record built and its envelope signature checked.
     */
    public SyncMessageRecord processPropertyMap(Record.PropertyMap pmap, Signer signer,
                                               PropSigSource sigSrc) throws FlxException {
        if (pmap.isMessageType(PropMessageType.ERROR)) {
            ErrorRecord er = new ErrorRecord(pmap);
            throw new FlxException(messages[5], new Object[]{er.getMessages()});
        }
        if (!pmap.isMessageType(PropMessageType.SYNC_MESSAGE)) {
            throw new FlxException(messages[9],
                    pmap.getMessageType());
        }

        SyncMessageRecord syncMessage = new SyncMessageRecord(pmap, signer);
        // The signature source is set on the record before the envelope check runs.
        syncMessage.setSignatureSource(sigSrc);
        if (!syncMessage.isEnvelopeSignatureValid()) {
            throw new FlxException(messages[20]);
        }

        // Picks one of two debug texts by comparing the record's source id, ignoring case, with a
        // fixed table entry.
        logger.debug(syncMessage.getSourceId().equalsIgnoreCase(messages[6]) ?
                messages[21] :
                messages[18]);
        return syncMessage;
    }

    /**
     * Each metered summary overwrites the slice's used count with the summary's count rather than
     * adding to it. A summary whose feature has no slice in the partition is logged as a warning
     * and skipped. A record without summaries changes nothing.
     */
    @LicensingTransaction
    @Override
    public void processMeteredSummary(GlsServerInstance server, SyncMessageRecord syncRecord) {

        if (syncRecord.hasMeteredUsageSummary()) {
            for (MeteredUsageSummary usageSummary : syncRecord.getMeteredUsageSummaries()) {
                List<GlsFeatureSliceEntity> sliceList = this.featureSliceRepository
                        .findAllByInstanceAndFeatureIdAndPartitionName(
                                server, usageSummary.getFeatureId(), messages[7]);
                GlsFeatureSliceEntity slice;
                if (sliceList.isEmpty()) {
                    logger.warn(messages[12] +
                            usageSummary.getFeatureId());
                } else {
                    slice = sliceList.get(0);
                    slice.setUsed(usageSummary.getUsedCount());
                    this.featureSliceRepository.save(slice);
                }
            }
        }
    }

    /**
     * Replaces the latest client for the requesting host with one built from the record and
     * records its concurrent usage. The returned time is the later of the server's last
     * server-to-server sync time and the record's last update time. It is computed first so the
     * early return below gives the same value.
     */
    @LicensingTransaction
    @Override
    public Timestamp processClientSyncRecord(GlsServerInstance server,
                                             ClientSync clientRecord, Timestamp lastSync)
            throws FlxException {
        Timestamp maxServerSync = clientRecord.getLastUpdateTime();
        Timestamp maxLastSync = Timestamp.max(
                server.getLastServerToServerSyncTime(), maxServerSync);

        HostId machineKey = clientRecord.getRequestHostId();
        // The wire host id is converted to the persistent form that keys the request mapping.
        GlsHostid idObj = hostidBean.fromHostId(machineKey);

        GlsRequestMapping requestMapping;
        GlsClient previousClient = null;
        // Client expiry starts at the database's current time, so it is never earlier than now.
        // For example, with now = 1000 and feature expirations 900 and 1500 the result is 1500. If
        // every feature expires at 900 it stays 1000.
        Timestamp maxExpiration = this.dbService.getCurrentTimestamp();
        requestMapping = this.dbService.findRequestMapping(server, idObj);

        if (requestMapping != null) {
            previousClient = requestMapping.getLatestClient();
            logger.fmtDebug(messages[4], LogFormatter.formatClient(previousClient));
            if (configuration.isClientPurgeEnabled(server)) {
                // An expired feature that is still in use leaves the sync untouched
                for (FeatureSync feat : clientRecord.getConcurrentFeatures()) {
                    // compareTo(...) < 1 means an expiration equal to the current time also counts
                    // as expired.
                    if (feat.getExpiration().compareTo(this.dbService.getCurrentTimestamp()) < 1 &&
                            feat.getLongCount() > 0) {
                        return maxLastSync;
                    }
                }
            }
            // A previous client already marked as concurrent-returned is dropped, so the block
            // below neither refreshes nor expires it a second time.
            boolean purged = previousClient.getConcurrentReturned();
            if (purged) {
                previousClient = null;
                logger.fmtDebug(messages[8],
                        LogFormatter.formatClient(previousClient));
            }
        } else {
            // The host has no mapping yet, so a new one is built with no latest client. It is not
            // saved here.
            logger.fmtDebug(messages[11], idObj);
            requestMapping = this.requestMappingBuilder.build(server, idObj, null);
        }

        // The old client's usages are refreshed first. The client is then deleted when purging is
        // on. Otherwise it is marked expired and returned, and relinked to the mapping in both
        // directions. At this point maxExpiration still holds the current time, because no feature
        // has been read yet.
        if (previousClient != null) {
            logger.fmtDebug(messages[10],
                    LogFormatter.formatClient(previousClient));
            this.dbUpdater.refreshClientUsages(previousClient, server);
            if (configuration.isClientPurgeEnabled(server)) {
                this.clientRepository.delete((GlsClientEntity) previousClient);
            } else {
                previousClient.setExpires(maxExpiration.toDate());
                previousClient.setServedStatus(PropServedStatus.EXPIRED);
                previousClient.setConcurrentReturned(Boolean.TRUE);
                previousClient.setRequestMapping(requestMapping);
                requestMapping.setLatestClient(previousClient);
                this.clientRepository.save((GlsClientEntity) previousClient);
            }
        }

        // The new client is only built here. It is persisted further down, and only if at least
        // one usage is recorded.
        GlsClient newClient = this.clientConversions.toClient(server, clientRecord);
        List<GlsUsageEntity> usageList = new ArrayList<>();
        for (FeatureSync feature : clientRecord.getConcurrentFeatures()) {
            String id = feature.getFeatureId();

            List<GlsFeatureSliceEntity> sliceList =
                    this.featureSliceRepository.findAllByInstanceAndFeatureIdAndPartitionName(
                            server, id, messages[1]);
            GlsFeatureSliceEntity slice;
            // A feature with no local slice is saved as an orphaned feature built from the sync
            // entry. It adds no usage and does not affect the expiry.
            if (sliceList.isEmpty()) {
                logger.fmtDebug(messages[14], id);

                GlsFeature entityFeature = this.featureConverter.toFeature(server, feature);
                entityFeature.setFeatureKind(FeatureKind.ORPHANED_FEATURE);
                this.featureRepository.save(entityFeature);
            } else {
                slice = sliceList.get(0);
                long featureUsage = feature.getLongCount();
                logger.fmtTrace(messages[0], id, featureUsage,
                        LogFormatter.format(slice.getFeature()));

                // Only positive counts add to the slice. For example, a slice at 5 with a count of
                // 3 becomes 8 and is saved.
                if (featureUsage > 0) {
                    slice.setUsed(slice.getUsed() + featureUsage);
                    if (logger.isDebugEnabled()) {
                        logger.fmtDebug(messages[15], featureUsage,
                                LogFormatter.formatFeatureSync(feature),
                                LogFormatter.format(slice.getFeature()));
                    }
                    // The saved slice replaces the local reference so the usage entity below
                    // points at the returned instance.
                    slice = this.featureSliceRepository.save(slice);
                }
                // Every matched feature extends the client expiry, including ones with a zero
                // count.
                maxExpiration = Timestamp.max(feature.getExpiration(), maxExpiration);

                // Any nonzero count gets a usage row, including a negative one, which leaves the
                // slice count unchanged.
                if (featureUsage != 0) {
                    GlsUsageEntity usageEntity =
                            createUsageEntity(newClient, slice, featureUsage, feature.getExpiration());
                    usageList.add(usageEntity);
                }
            }
        }

        // With no usage the new client is discarded, although the previous client may already have
        // been expired or deleted above. The client is linked to the mapping and joined to the
        // server, then saved before the batch of usages that reference it.
        if (!usageList.isEmpty()) {
            newClient.setExpires(maxExpiration.toDate());
            newClient.setRequestMapping(requestMapping);
            requestMapping.setLatestClient(newClient);
            server.join(newClient);
            this.clientRepository.save((GlsClientEntity) newClient);
            this.usageRepository.saveAllInBatch(usageList);
        }

        if (SyncStatistics.getFlags() != null) {
            PriorityInstances.setLevel(PriorityInstances.getLevel() + 1);
        }

        return maxLastSync;
    }

    /**
     * A SERVER signature source updates the server-to-server sync time. Any other source updates
     * the general last sync time. The instance is then saved and the saved instance is returned.
     */
    @LicensingTransaction
    @Override
    public GlsServerInstance setLastSyncTime(GlsServerInstance server, PropSigSource sigSrc,
                                             Timestamp lastSync) throws FlxException {
        GlsServerInstanceSyncData xrefSyncData = server.getSyncData();
        if (sigSrc == PropSigSource.SERVER) {
            logger.fmtTrace(messages[16], lastSync);
            xrefSyncData.setLastServerToServerSyncTime(lastSync);
        } else {
            xrefSyncData.setLastSyncTime(lastSync);
        }
        server = this.dbService.saveServerInstance(server);
        return server;
    }

    /**
     * Returns an empty list unless all five arguments are non-null. For each enabled entry it asks
     * for what is still unassigned (feature count minus assigned count) from the candidate
     * licenses. Entries with nothing left are skipped.
     */
    private List<FeatureReservation> assignSecondaryReservations(
            GlsServerInstance server, GlsReservation entityReservation,
            ServedFeatureDetailsCollection serveFeatures, Timestamp expDate, EntitySaver saver)
            throws ReservationException, FlxException {
        List<FeatureReservation> reserves = new ArrayList<FeatureReservation>();
        if (server != null && entityReservation != null &&
                serveFeatures != null && expDate != null && saver != null) {
            Map<String, Long> secondary = new HashMap<String, Long>();
            for (GlsReservationEntry entry : entityReservation.getReservationEntries()) {
                if (entry.getState() != ReservationEntryState.DISABLED) {
                    long needed = entry.getFeatureCount() - entry.getAssignedCount();
                    if (needed != 0) {
                        List<FeatureHolder> candidates = this.dbFinder.findLicense(server,
                                entry.getFeatureName(), entry.getFeatureVersion(),
                                needed, expDate).getEntries();
                        for (FeatureHolder candidate : candidates) {
                            GlsFeature entityFeature = candidate.getGlsFeature();
                            // A per-feature map tracks what this call has already handed out,
                            // because the feature's own counts are not changed here. For example,
                            // with 10 unassigned, entry A takes 6. Entry B, needing 6, then sees
                            // only 4 and must take the rest from the next candidate.
                            long available = entityFeature.getUnassignedReserved() -
                                    (secondary.containsKey(entityFeature.getFeatureId()) ?
                                            secondary.get(entityFeature.getFeatureId()) : 0);
                            long assignedCount = Math.min(needed, available);
                            if (assignedCount > 0) {
                                // The candidate is registered in the served collection with zero
                                // counts.
                                serveFeatures.addCounts(candidate, 0L, 0L);
                                reserves.add(new FeatureReservation(
                                        entityFeature, assignedCount, entry.getFeatureVersion()));
                                entry.setSecondary(true);
                                saver.save(entry);
                                long currAssgn = secondary.containsKey(entityFeature.getFeatureId()) ?
                                        secondary.get(entityFeature.getFeatureId()) : 0;
                                currAssgn += assignedCount;
                                secondary.put(entityFeature.getFeatureId(), currAssgn);
                                needed -= assignedCount;
                                if (needed == 0) {
                                    break;
                                }
                            }
                        }

                        // If the candidates cannot cover the need, the call aborts. Entries saved
                        // earlier in the loop have already gone through the saver. Candidate
                        // features are saved only once the entry is fully covered.
                        if (needed != 0) {
                            throw new ReservationException(messages[17]);
                        }
                        for (FeatureHolder candidate : candidates) {
                            GlsFeature availFeature = candidate.getGlsFeature();
                            this.dbService.saveFeature(availFeature);
                        }
                    }
                }
            }

            reserves = mergeAllocations(reserves);
        }
        return reserves;
    }

    /**
     * For each enabled entry, moves units on the candidate licenses from unassigned to assigned
     * reserved until the entry's full feature count is covered. It records each allocation and
     * saves the entry through the saver after each assignment.
     */
    private List<FeatureReservation> assignPrimaryReservations(GlsServerInstance server,
                                                               GlsReservation intendedReservation,
                                                               ServedFeatureDetailsCollection serveFeatures,
                                                               Timestamp expDate,
                                                               EntitySaver saver)
            throws ReservationException, FlxException {
        List<GlsReservationEntry> entries = intendedReservation.getReservationEntries();
        List<FeatureReservation> reserves = new ArrayList<>();
        for (GlsReservationEntry entry : entries) {
            if (entry.getState() != ReservationEntryState.DISABLED) {
                long needed = entry.getFeatureCount();
                List<FeatureHolder> candidates =
                        this.dbFinder.findLicense(server, entry.getFeatureName(), entry.getFeatureVersion(),
                                needed, expDate).getEntries();
                for (FeatureHolder candidate : candidates) {
                    GlsFeature entityFeature = candidate.getGlsFeature();
                    // Takes the smaller of what is still needed and what the candidate has
                    // unassigned. For example, with 7 needed, candidates holding 5 and 4 give 5
                    // and then 2.
                    long assignedCount = Math.min(needed,
                            entityFeature.getUnassignedReserved());
                    if (assignedCount > 0) {
                        entityFeature.setUnassignedReserved(
                                entityFeature.getUnassignedReserved() - assignedCount);
                        entityFeature.setAssignedReserved(
                                entityFeature.getAssignedReserved() + assignedCount);
                        serveFeatures.addCounts(candidate, 0L, 0L);
                        reserves.add(new FeatureReservation(
                                entityFeature, assignedCount, entry.getFeatureVersion()));
                        entry.setAssignedCount(assignedCount);
                        saver.save(entry);
                        needed -= assignedCount;
                        if (needed == 0) {
                            break;
                        }
                    }
                }

                // A shortfall aborts with a ReservationException before any candidate feature is
                // saved.
                if (needed != 0) {
                    throw new ReservationException(messages[13]);
                }
                for (FeatureHolder candidate : candidates) {
                    GlsFeature availFeature = candidate.getGlsFeature();
                    this.dbService.saveFeature(availFeature);
                }
            }
        }
        // Allocations for the same feature id from several entries are combined before returning.
        return mergeAllocations(reserves);
    }

    /**
     * Merges allocations by feature id, adding each later count into the first allocation seen for
     * that id, then sorts by FeatureReservation's natural ordering. For example, [F:2, G:1, F:3]
     * becomes [F:5, G:1] before sorting. An empty input gives an empty list.
     */
    private List<FeatureReservation> mergeAllocations(List<FeatureReservation> reserves) {
        List<FeatureReservation> mergedReserves = new ArrayList<>();
        for (FeatureReservation newFeature : reserves) {
            boolean merged = false;
            // Merged entries have unique ids, so at most one of them matches.
            for (FeatureReservation merging : mergedReserves) {
                if (FeatureReservation.getFeature(newFeature).getFeatureId()
                        .compareTo(FeatureReservation.getFeature(merging).getFeatureId()) == 0) {
                    FeatureReservation.addReserved(merging, FeatureReservation.getReservedCount(newFeature));
                    merged = true;
                }
            }
            if (!merged) {
                mergedReserves.add(newFeature);
            }
        }

        FeatureReservation[] resArray = new FeatureReservation[mergedReserves.size()];
        int xx = 0;
        for (FeatureReservation ft : mergedReserves) {
            resArray[xx++] = ft;
        }

        // Arrays.sort on objects requires FeatureReservation to be Comparable, or it throws
        // ClassCastException.
        Arrays.sort(resArray);
        List<FeatureReservation> sortedReserves = new ArrayList<>();
        for (FeatureReservation feature : resArray) {
            sortedReserves.add(feature);
        }

        return sortedReserves;
    }

    /**
     * Rebuilds a host's client and usages from a back-office record. The returned time uses the
     * server's general last sync time, and client expiry starts from the given lastSync rather
     * than from the current time.
     */
    @LicensingTransaction
    @Override
    public Timestamp recoverClientsAndUsagesFromBackOffice(GlsServerInstance server,
                                                           ClientSync clientRecord, Timestamp lastSync) {
        Timestamp maxLastSync = Timestamp.max(server.getLastSyncTime(), clientRecord.getLastUpdateTime());
        HostId requestKey = clientRecord.getRequestHostId();
        GlsHostid idObj = this.hostidBean.fromHostId(requestKey);

        Timestamp maxExpiration = lastSync;
        GlsRequestMapping requestMapping = this.dbService.findRequestMapping(server, idObj);
        if (requestMapping != null) {
            GlsClient previousClient = requestMapping.getLatestClient();
            logger.fmtDebug(() -> messages[2] + LogFormatter.formatClient(previousClient));
            // A previous client already marked as returned is left untouched. Otherwise its usages
            // are refreshed, and this happens even when recovery is skipped and the method returns
            // early.
            if (!previousClient.getConcurrentReturned()) {
                logger.fmtDebug(() -> messages[3] + LogFormatter.formatClient(previousClient));
                dbUpdater.refreshClientUsages(previousClient, server);
                if (configuration.isClientRecoverySkipped(server)) {
                    return maxLastSync;
                } else {
                    // The old client expires at lastSync, because maxExpiration has not been
                    // raised yet. Unlike processClientSyncRecord, its concurrent-returned flag is
                    // left as it is.
                    previousClient.setExpires(maxExpiration.toDate());
                    previousClient.setServedStatus(PropServedStatus.EXPIRED);
                    previousClient.setRequestMapping(requestMapping);
                    requestMapping.setLatestClient(previousClient);
                    clientRepository.save((GlsClientEntity) previousClient);
                    mappingRepository.save((GlsRequestMappingEntity) requestMapping);
                }
            }
        } else {
            requestMapping = requestMappingBuilder.build(server, idObj, null);
        }

        // The new client is joined to the server and saved even when no usage is found.
        GlsClient newClient = clientConversions.toClient(server, clientRecord);
        server.join(newClient);

        List<GlsUsageEntity> usageList = new ArrayList<>();
        for (FeatureSync feature : clientRecord.getConcurrentFeatures()) {
            String id = feature.getFeatureId();

            List<GlsFeatureSliceEntity> sliceList =
                    featureSliceRepository.findAllByInstanceAndFeatureIdAndPartitionName(
                            server, id, messages[7]);
            // Only slices whose feature is a normal feature count. Unknown features are ignored
            // rather than saved as orphaned features.
            if (!sliceList.isEmpty()) {
                GlsFeatureSliceEntity slice = sliceList.get(0);
                if (slice.getFeature().getFeatureKind() == FeatureKind.NORMAL_FEATURE) {
                    long featureUsage = feature.getLongCount();
                    // Zero and negative counts add neither slice usage nor a usage row, but a
                    // normal feature's expiration still extends the client expiry.
                    if (featureUsage > 0) {
                        slice.setUsed(slice.getUsed() + featureUsage);
                        featureSliceRepository.save(slice);
                        GlsUsageEntity usageEntity =
                                createUsageEntity(newClient, slice, featureUsage, feature.getExpiration());
                        usageList.add(usageEntity);
                    }
                    maxExpiration = Timestamp.max(feature.getExpiration(), maxExpiration);
                }
            }
        }

        newClient.setExpires(maxExpiration.toDate());
        // The client takes the server's last reservation time as its reservation update time.
        newClient.setReservationUpdateTime(server.getLastReservationTime());
        newClient.setRequestMapping(requestMapping);
        requestMapping.setLatestClient(newClient);
        // The client is saved before the mapping that points at it, and both are saved before the
        // batch of usages.
        this.clientRepository.save((GlsClientEntity) newClient);
        this.mappingRepository.save((GlsRequestMappingEntity) requestMapping);
        if (!usageList.isEmpty()) {
            this.usageRepository.saveAllInBatch(usageList);
        }

        return maxLastSync;
    }

    /**
     * Builds an unsaved usage tied to the client, the slice and the slice's feature. Callers
     * collect these rows and save them in one batch.
     */
    private GlsUsageEntity createUsageEntity(
            GlsClient client, GlsFeatureSlice slice, long useCount, Timestamp expirationTime) {
        GlsUsageEntity usage = new GlsUsageEntity();
        usage.setUseCount(useCount);
        usage.setExpirationTime(expirationTime);
        usage.setFeatureSlice(slice);
        usage.setClient(client);
        usage.setFeature(slice.getFeature());

        return usage;
    }

    static {
        // Decodes the message table from two length-prefixed blocks, each with its own key
        String[] decoded = new String[22];
        // count is the next free slot in the table. Each decoded chunk fills one slot.
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The character literal is used for its numeric code, as the length of the first chunk.
        int chunkLength = '7';
        int key = 101;
        boolean lastBlock = false;
        // pos starts at -1 because the loop increments it before use. Later that same increment
        // skips the length character read at the end of the previous chunk.
        int pos = -1;
        while (true) {
            pos++;
            // Stops once the next chunk would run past the end of the current block.
            if (pos + chunkLength > encodedLength) break;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            // Each character is XORed with the block key combined with one of seven masks, chosen
            // by the character's position within the chunk.
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 88;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 91;
                        break;
                    case 4:
                        mask = 126;
                        break;
                    case 5:
                        mask = 114;
                        break;
                    default:
                        mask = 43;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // Interning makes decoded texts that are equal share a single instance.
            decoded[count++] = new String(chars).intern();
            // After a chunk, the character that follows, if any, gives the next chunk's length.
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            // The second block ends the loop. After the first block, the loop switches to the
            // second block with its own starting length and key.
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u0017';
            pos = -1;
            key = 2;
            lastBlock = true;
        }
        messages = decoded;
        // The logger is created only after the table is complete, in the same initializer.
        logger = FormatLogger.getLogger(SyncMessageProcessorImpl.class);
    }

    /**
     * Returns the given exception unchanged.
     */
    private static FlxException passThrough(FlxException e) {
        return e;
    }

}
