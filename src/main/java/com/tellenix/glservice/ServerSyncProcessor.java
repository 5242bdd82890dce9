package com.tellenix.glservice;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.entities.GlsFeatureSliceEntity;
import com.tellenix.glservice.entities.GlsRequestMappingEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.exceptions.GlsServiceException;
import com.tellenix.glservice.interfaces.ClientConversions;
import com.tellenix.glservice.interfaces.FeatureConverter;
import com.tellenix.glservice.interfaces.DbService;
import com.tellenix.glservice.interfaces.ReservationDbService;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.ServerSyncService;
import com.tellenix.glservice.interfaces.DbFinder;
import com.tellenix.glservice.interfaces.DbUpdater;
import com.tellenix.glservice.interfaces.AvailableFeature;
import com.tellenix.glservice.interfaces.AllocationCallback;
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
import com.tellenix.glservice.interfaces.LicenseConfiguration;
import com.tellenix.glservice.repositories.GlsClientRepository;
import com.tellenix.glservice.repositories.GlsFeatureSliceRepository;
import com.tellenix.glservice.repositories.GlsRequestMappingRepository;
import com.tellenix.glservice.repositories.GlsUsageRepository;
import com.tellenix.glservice.types.ReservationEntryState;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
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

public class ServerSyncProcessor implements ServerSyncService {
    private static final FormatLogger log = FormatLogger.getLogger(ServerSyncProcessor.class);

    private static final String[] ENCODED_STRINGS;
    private static final String[] DECODED_STRINGS;

    // Loads the class's encoded strings from two length-prefixed blocks.
    static {
        String[] strings = new String[22];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 7;
        int pos = -1;
        int key = 120;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int n = 0;
            do {
                chars[n] = (char) (chars[n] ^ (key ^ chunkMask(n % 7)));
                n++;
            } while (n < chars.length);
            strings[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
            } else if (!lastBlock) {
                data = "";
                dataLength = data.length();
                chunkLength = '7';
                pos = -1;
                key = 6;
                lastBlock = true;
            } else {
                break;
            }
        }
        ENCODED_STRINGS = strings;
        DECODED_STRINGS = new String[22];
    }

    private FeatureConverter featureConverter;
    private DbFinder dbFinder;
    private DbUpdater dbUpdater;
    private DbService dbService;
    private GlsHostIdBuilderBean hostidBean;
    private ClientConversions clientConversions;
    private GlsRequestMappingBuilder requestMappingBuilder;
    private LicenseConfiguration configuration;
    private GlsFeatureSliceRepository featureSliceRepository;
    private GlsClientRepository clientRepository;
    private GlsRequestMappingRepository mappingRepository;
    private GlsUsageRepository usageRepository;
    private PartitioningService partitioningService;
    private ReservationDbService reservationDbService;

    @Autowired
    public void setFeatureConverter(FeatureConverter featureConverter) {
        this.featureConverter = featureConverter;
    }
    @Autowired
    public void setDbFinder(DbFinder dbFinder) {
        this.dbFinder = dbFinder;
    }
    @Autowired
    public void setDbUpdater(DbUpdater dbUpdater) {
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
    public void setClientConversions(ClientConversions clientConversions) {
        this.clientConversions = clientConversions;
    }
    @Autowired
    public void setConfiguration(LicenseConfiguration configuration) {
        this.configuration = configuration;
    }
    @Autowired
    public void setRequestMappingBuilder(GlsRequestMappingBuilder requestMappingBuilder) {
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
    public void setPartitioningService(PartitioningService partitioningService) {
        this.partitioningService = partitioningService;
    }
    @Autowired
    public void setReservationDbService(ReservationDbService reservationDbService) {
        this.reservationDbService = reservationDbService;
    }

    /**
     * Resets the maintenanceEndTime on a server instance in the database and records
     * the last server sync session time.
     *
     * @param serverInstance Server instance to reset and persist
     * @return Updated server instance.
     */
    @LicensingTransaction
    @Override
    public GlsServerInstance resetMaintenanceEndTime(GlsServerInstance serverInstance) {
        // Reset maintenanceEndTime.
        if (serverInstance.getMaintenanceEndTime().getSeconds() != 0) {
            serverInstance.setMaintenanceEndTime(0L);
            log.info(decrypt(-20762, -2364));
        }

        // Save current time as the Last Server Sync Session Time
        serverInstance.getSyncData().setLastServerSyncSessionTime(dbService.getCurrentTime());

        return dbService.saveServerInstance(serverInstance);
    }

    /**
     * Parses the property map returned by a server sync request and verifies its envelope
     * signature. Throws FlxException if unable to parse or if signature is invalid.
     *
     * @param responsePropMap The results of a server sync request.
     * @param signer          Signer to verify signature.
     * @param sigSrc          Indicates who is responsible for this sync record / message.
     * @return SyncMessageRecord built from the property map.
     * @throws FlxException if there is a parsing error or signature is invalid.
     */
    @Override
    public SyncMessageRecord parseSyncRecord(Record.PropertyMap responsePropMap, Signer signer, SharedConstants.PropSigSource sigSrc)
            throws FlxException {
        // See if the prop map actually contains an error message from the server, and if so, throw an exception w/ that content.
        if (responsePropMap.isMessageType(SharedConstants.PropMessageType.ERROR)) {
            ErrorRecord errorRec = new ErrorRecord(responsePropMap);
            throw new FlxException(decrypt(-20765, 25005), new Object[]{errorRec.getMessages()});
        }
        // If the message isn't the sync response we're expecting, then throw an exception containing the message type we did get.
        if (!responsePropMap.isMessageType(SharedConstants.PropMessageType.SYNC_MESSAGE)) {
            throw new FlxException(
                    decrypt(-20766, 11343), new Object[]{responsePropMap.getMessageType()});
        }

        // The server sent a sync message record
        SyncMessageRecord responseRecord = new SyncMessageRecord(responsePropMap, signer);

        // Verification of the signature of the received sync message must still happen.
        responseRecord.setSignatureSource(sigSrc);

        // If the checked envelopeSig is invalid, we throw an exception.
        if (!responseRecord.isEnvelopeSignatureValid()) {
            throw new FlxException(decrypt(-20755, -25652));
        }

        log.debug(responseRecord.getSourceId().equalsIgnoreCase(decrypt(-20760, 10215)) ? decrypt(-20756, -11057) :
                decrypt(-20758, -4332));

        return responseRecord;
    }

    /**
     * Updates metered feature usages on a server instance's feature slices in the database.
     * Unknown feature slices are logged and skipped.
     *
     * @param serverInstance    Server instance related to metered usages from server sync request.
     * @param syncMessageRecord Server sync request that may contain meter usage data.
     */
    @LicensingTransaction
    @Override
    public void processMeteredSummary(GlsServerInstance serverInstance, SyncMessageRecord syncMessageRecord) {
        // If there's no metered usage, just return.
        if (!syncMessageRecord.hasMeteredUsageSummary()) return;

        // Process metered usage.
        MeteredUsageSummary[] meteredUsageSummaries = syncMessageRecord.getMeteredUsageSummaries();
        for (MeteredUsageSummary meteredSummary : meteredUsageSummaries) {
            List<GlsFeatureSliceEntity> slices = featureSliceRepository
                .findAllByInstanceAndFeatureIdAndPartitionName(serverInstance, meteredSummary.getFeatureId(), decrypt(-20764, -1637));
            // Use the first feature slice found
            GlsFeatureSliceEntity slice;
            if (!slices.isEmpty()) {
                slice = slices.get(0);
            } else {
                log.warn(decrypt(-20747, 13513) + meteredSummary.getFeatureId());
                continue;
            }
            slice.setUsed(meteredSummary.getUsedCount());
            featureSliceRepository.save(slice);
        } // endfor each summary
    }

    /**
     * Persist a record of a client, i.e. running application process, which includes its remaining requested features.
     *
     * Removes or expires the previous client of the request mapping unless it is marked concurrentReturned.
     *
     * @param serverInstance  Server instance related to the client.
     * @param clientSync      Client sync data, the contents of which will become latest data for related client record.
     * @param curEventTimeGls Not used.
     * @return The later of the instance's last server-to-server sync time and the client's last update time.
     * @throws FlxException on failure.
     */
    @LicensingTransaction
    @Override
    public Timestamp processClientSyncRecord(GlsServerInstance serverInstance, ClientSync clientSync,
                                             Timestamp curEventTimeGls) throws FlxException {
        GlsRequestMapping mapping;

        // Convenience local variables
        Timestamp clientLastUpdateTime = clientSync.getLastUpdateTime();

        // If it's more recent, we "adopt" the server's latest event time as our own.
        curEventTimeGls = Timestamp.max(serverInstance.getLastServerToServerSyncTime(), clientLastUpdateTime);

        // Translate applicationServer's unique HostID to GLS HostID
        HostId hostid0 = clientSync.getRequestHostId();
        GlsHostid glsHostId = hostidBean.buildHostid(hostid0);

        // Fetch client related to the hostID from mapping table
        GlsClient client = null;

        Timestamp currentTime = dbService.getCurrentTime();

        // Look for the mapping table record corresponding to the client's request hostid
        mapping = dbService.findRequestMapping(serverInstance, glsHostId);

        // Request mapping exists, so follow the logic to find the latest client.
        if (mapping != null) {
            client = mapping.getLatestClient();
            log.fmtDebug(decrypt(-20767, 29337), LogHelpers.logClient(client));
            if (configuration.isReturnSupported(serverInstance)) {
                // An expired concurrent feature that is still in use ends the processing.
                for (FeatureSync sync : clientSync.getConcurrentFeatures())
                    if (sync.getExpiration().compareTo(dbService.getCurrentTime()) < 1 && sync.getLongCount() > 0) {
                        return curEventTimeGls;
                    }
            }
            // Check whether the client is marked as returned.
            boolean isClientReturned = client.getConcurrentReturned();
            if (isClientReturned) {
                // Client is marked as concurrent returned - work with another client
                client = null;
                log.fmtDebug(decrypt(-20748, 30430), LogHelpers.logClient(client));
            }
        }
        // Mapping table record does not exist for this request HostID. Create it.
        else {
            log.fmtDebug(decrypt(-20752, -15418), glsHostId);
            mapping = requestMappingBuilder.buildMapping(serverInstance, glsHostId, null);
        }

        if (client != null) {
            log.fmtDebug(decrypt(-20761, 545), LogHelpers.logClient(client));

            dbUpdater.releaseClient(client, serverInstance);
            if (configuration.isReturnSupported(serverInstance)) {
                // delete the client when "return" is supported
                clientRepository.delete((GlsClientEntity) client);
            } else {
                // mark client as expired
                client.setExpires(currentTime.toDate());
                client.setServedStatus(SharedConstants.PropServedStatus.EXPIRED);
                client.setConcurrentReturned(true);
                client.setRequestMapping(mapping);
                mapping.setLatestClient(client);
                clientRepository.save((GlsClientEntity) client);
            }
        }

        client = clientConversions.toClient(serverInstance, clientSync);

        // Add the requested concurrent token counts to the matching feature slices.

        List<GlsUsageEntity> usages = new ArrayList<>();
        // Get all requested concurrent features.
        for (FeatureSync featureSync : clientSync.getConcurrentFeatures()) {
            // Check if feature exists
            String featureId = featureSync.getFeatureId();
            List<GlsFeatureSliceEntity> glsFeatureSliceEntities = featureSliceRepository
                    .findAllByInstanceAndFeatureIdAndPartitionName(serverInstance, featureId, decrypt(-20763, -16458));
            if (glsFeatureSliceEntities.isEmpty()) {
                log.fmtDebug(decrypt(-20746, -29443), featureId);
                // Add concurrent feature
                final GlsFeature feature = featureConverter.toFeature(serverInstance, featureSync);
                feature.setFeatureKind(FeatureKind.ORPHANED_FEATURE);
                serverInstance.join(feature);
                partitioningService.assignFeature(serverInstance, feature);
            } else {
                GlsFeatureSliceEntity glsFeatureSliceEntity = glsFeatureSliceEntities.get(0);
                long countToAdd = featureSync.getLongCount();
                log.fmtTrace(decrypt(-20751, 2250),
                        featureId, countToAdd, LogHelpers.featureCountsToString(glsFeatureSliceEntity.getFeature()));
                // If count is positive
                if (countToAdd > 0) {
                    // Add count if any
                    long newCount = glsFeatureSliceEntity.getUsed() + countToAdd;
                    glsFeatureSliceEntity.setUsed(newCount);
                    if (log.isDebugEnabled()) {
                        log.fmtDebug(decrypt(-20759, -23231), countToAdd, LogHelpers.toString(featureSync), LogHelpers.featureCountsToString(glsFeatureSliceEntity.getFeature()));
                    }
                    glsFeatureSliceEntity = featureSliceRepository.save(glsFeatureSliceEntity);
                }
                // Keep the latest expiration for the client
                currentTime = Timestamp.max(featureSync.getExpiration(), currentTime);
                // Create usage only for non-zero token usage
                if (countToAdd != 0) {
                    GlsUsageEntity usage = createUsage(client, glsFeatureSliceEntity, countToAdd, currentTime);
                    usages.add(usage);
                }
            }
        }

        // Persist the client instance, as well as each of the usages.
        if (!usages.isEmpty()) {
            // Set the maximum expiration date
            client.setExpires(currentTime.toDate());
            client.setRequestMapping(mapping);
            mapping.setLatestClient(client);
            serverInstance.join(client);
            clientRepository.save((GlsClientEntity) client);
            // Persist the usages created from aggregation
            usageRepository.saveAllInBatch(usages);
        }
        return curEventTimeGls;
    } // end processClientSyncRecord.

    /**
     * Updates server instance with timestamp of last successful server-to-server or client-to-server synchronization.
     *
     * @param serverInstance    Server instance to update and persist.
     * @param syncSrc           Whether sync data was received from a server or client.
     * @param currentEventTime latest event time of the sync data.
     * @return Updated server instance.
     * @throws FlxException on failure.
     */
    @LicensingTransaction
    @Override
    public GlsServerInstance setLastSyncTime(GlsServerInstance serverInstance, SharedConstants.PropSigSource syncSrc,
                                             Timestamp currentEventTime) throws FlxException {
        GlsServerInstanceSyncData syncData = serverInstance.getSyncData();

        if (syncSrc == SharedConstants.PropSigSource.SERVER) {
            // Sync data from another server updates only the server-to-server sync time.
            log.fmtTrace(decrypt(-20753, -2819), currentEventTime);

            syncData.setLastServerToServerSyncTime(currentEventTime);
        } else {
            syncData.setLastSyncTime(currentEventTime);
        }

        // Save the changed server instance.
        return dbService.saveServerInstance(serverInstance);
    } // end setLastSyncTime

    /**
     * @param serverInstance      The server instance.
     * @param reservation         is the reservation to allocate reserved tokens from
     * @param allocationCallback  is notified of each allocated feature
     * @param currentEventTimeGls time used to find matching features
     * @return the allocated features, merged per feature and sorted
     * @throws GlsServiceException if a reservation entry cannot be fully allocated
     */
    private List<ReservedFeature> allocateReservations(GlsServerInstance serverInstance,
                                                       GlsReservation reservation,
                                                       AllocationCallback allocationCallback,
                                                       Timestamp currentEventTimeGls) throws GlsServiceException, FlxException {
        List<ReservedFeature> reservedFeatures = new ArrayList<>();
        if( serverInstance == null || reservation == null || allocationCallback == null || currentEventTimeGls == null )
            return reservedFeatures;

        Map<String, Long> featureTotals = new HashMap<>();

        // Iterate over all reservation entries of the reservation
        List<GlsReservationEntry> reservationEntries = reservation.getReservationEntries();
        for( GlsReservationEntry reservationEntry : reservationEntries )
        {
            // Don't process disabled reservation entries
            if( reservationEntry.getState() == ReservationEntryState.DISABLED )
                continue;

            // Calculate what needs to be allocated
            long toAllocate = (long)reservationEntry.getFeatureCount() - reservationEntry.getAssignedCount();

            // Nothing left to allocate for this entry
            if( toAllocate == 0 )
                continue;

            // Find features matching current reservation entry
            List<AvailableFeature> availableFeatures = dbFinder.findFeatures(serverInstance,
                    reservationEntry.getFeatureName(), reservationEntry.getFeatureVersion(),
                    toAllocate, currentEventTimeGls).getFeatures();

            // Allocate tokens
            for( AvailableFeature availableFeature : availableFeatures ) {
                GlsFeature feature = availableFeature.getFeature();

                // Calculate what can be fulfilled in the current feature
                long alreadyAllocated = featureTotals.containsKey(feature.getFeatureId()) ?
                        featureTotals.get(feature.getFeatureId()) : 0;
                long availableCount = feature.getUnassignedReserved() - alreadyAllocated;
                long allocatedCount = Math.min(toAllocate, availableCount);
                if (allocatedCount > 0) {
                    allocationCallback.onAllocated(availableFeature, 0, 0);
                    ReservedFeature reservedFeature = new ReservedFeature(feature, allocatedCount, reservationEntry.getFeatureVersion());
                    reservedFeatures.add(reservedFeature);
                    // Mark entry as secondary
                    reservationEntry.setSecondary(true);
                    reservationDbService.saveReservationEntry(reservationEntry);
                    // Keep the cumulative feature allocations for reservation
                    featureTotals.put(feature.getFeatureId(), allocatedCount+alreadyAllocated);

                    // Reduce amount to allocate and continue
                    toAllocate -= allocatedCount;
                    if (toAllocate == 0)
                        break;
                }
            }

            if( toAllocate != 0 )
                throw new GlsServiceException(decrypt(-20754, -11743));

            // Persist features
            for( AvailableFeature availableFeature : availableFeatures ) {
                GlsFeature feature = availableFeature.getFeature();
                dbService.saveFeature(feature);
            }
        }

        // Merge allocations of the same feature
        return mergeDuplicateAllocations(reservedFeatures);
    }

    private List<ReservedFeature> allocateUnassignedReservations(GlsServerInstance serverInstance,
                                                                 GlsReservation reservation,
                                                                 AllocationCallback allocationCallback,
                                                                 Timestamp currentEventTimeGls) throws GlsServiceException, FlxException {
        List<GlsReservationEntry> reservationEntries = reservation.getReservationEntries();
        List<ReservedFeature> reservedFeatures = new ArrayList<>();

        // Iterate over all reservation entries in reservation.
        for( GlsReservationEntry reservationEntry : reservationEntries )
        {
            if( reservationEntry.getState() == ReservationEntryState.DISABLED )
                continue;

            // Calculate what needs to be allocated
            long toAllocate = reservationEntry.getFeatureCount();

            // Find features matching current reservation entry
            List<AvailableFeature> availableFeatures = dbFinder.findFeatures(serverInstance,
                    reservationEntry.getFeatureName(), reservationEntry.getFeatureVersion(),
                    toAllocate, currentEventTimeGls).getFeatures();

            // Allocate tokens
            for( AvailableFeature availableFeature : availableFeatures ) {
                GlsFeature feature = availableFeature.getFeature();
                long allocatedCount = Math.min(toAllocate, feature.getUnassignedReserved());
                if( allocatedCount <= 0 )
                    continue;

                feature.setUnassignedReserved(feature.getUnassignedReserved()-allocatedCount);
                feature.setAssignedReserved(feature.getAssignedReserved()+allocatedCount);
                allocationCallback.onAllocated(availableFeature, 0, 0);

                ReservedFeature reservedFeature = new ReservedFeature(feature, allocatedCount, reservationEntry.getFeatureVersion());
                reservedFeatures.add(reservedFeature);

                reservationEntry.setAssignedCount(allocatedCount);
                reservationDbService.saveReservationEntry(reservationEntry);

                toAllocate -= allocatedCount;
                if( toAllocate <= 0 )
                    break;
            }
            if( toAllocate != 0 )
                throw new GlsServiceException(decrypt(-20768, 13083));

            for( AvailableFeature availableFeature : availableFeatures ) {
                GlsFeature feature = availableFeature.getFeature();
                dbService.saveFeature(feature);
            }
        }

        return mergeDuplicateAllocations(reservedFeatures);
    }

    private List<ReservedFeature> mergeDuplicateAllocations(List<ReservedFeature> reservedFeatures) {
        // Keep unique ReservedFeature features within list
        List<ReservedFeature> reduced = new ArrayList<>();
        for( ReservedFeature reservedFeature1 : reservedFeatures )
        {
            boolean isUnique = true;
            for( ReservedFeature reservedFeature2 : reduced )
                if( reservedFeature1.feature.getFeatureId().compareTo(reservedFeature2.feature.getFeatureId()) == 0 ) {
                    reservedFeature2.reservedCount += reservedFeature1.reservedCount;
                    isUnique = false;
                    break;
                }
            if( isUnique )
                reduced.add(reservedFeature1);
        }

        // Sort reserved features
        ReservedFeature[] features = new ReservedFeature[reduced.size()];
        int idx = 0;
        for( ReservedFeature reservedFeature : reduced )
            features[idx++] = reservedFeature;
        Arrays.sort(features);

        List<ReservedFeature> result = new ArrayList<>();
        for( ReservedFeature reservedFeature : features )
            result.add(reservedFeature);
        return result;
    }

    /**
     * Recreates the client of a server instance and its usages from client sync data.
     * <p>
     * The previous client of the request mapping is expired unless it is already marked as returned.
     *
     * @param serverInstance      Server instance related to the client.
     * @param clientSync          Client sync data, the contents of which will become latest data for related client record.
     * @param curEventTimeGls     Expiration time for the previous client and minimum expiration time of the new client.
     * @return The later of the instance's last sync time and the client's last update time.
     */

    @LicensingTransaction
    @Override
    public Timestamp recoverClientsAndUsagesFromBackOffice(GlsServerInstance serverInstance, ClientSync clientSync,
                                             Timestamp curEventTimeGls) {
        Timestamp clientLastUpdateTime = clientSync.getLastUpdateTime();

        Timestamp instanceLastreservTime = serverInstance.getLastSyncTime();
        Timestamp lastEventTime = Timestamp.max(instanceLastreservTime, clientLastUpdateTime);
        GlsRequestMapping mapping;

        // Translate applicationserver's unique HostID to GLS HostID
        HostId hostid0 = clientSync.getRequestHostId();
        GlsHostid glsHostId = hostidBean.buildHostid(hostid0);

        Timestamp clientExpDate = curEventTimeGls;

        mapping = dbService.findRequestMapping(serverInstance, glsHostId);
        if (mapping != null) {
            GlsClient client = mapping.getLatestClient();
            log.fmtDebug(() -> decrypt(-20745, 9681) + LogHelpers.logClient(client));
            if (!client.getConcurrentReturned()) { // Meaning client is a valid one.
                log.fmtDebug(() -> decrypt(-20757, -30038) + LogHelpers.logClient(client));
                dbUpdater.releaseClient(client, serverInstance);

                if (configuration.isRecoveryDisabled(serverInstance))
                    return lastEventTime;
                // mark client as expired
                client.setExpires(clientExpDate.toDate());
                client.setServedStatus(SharedConstants.PropServedStatus.EXPIRED);
                client.setRequestMapping(mapping);
                mapping.setLatestClient(client);
                clientRepository.save((GlsClientEntity) client);
                mappingRepository.save((GlsRequestMappingEntity) mapping);
            }

        } else {
            // Create Mapping instance
            mapping = requestMappingBuilder.buildMapping(serverInstance, glsHostId, null);
        }

        // Create & persist the client instance, as well as its usages.

        GlsClient newClient = clientConversions.toClient(serverInstance, clientSync);
        serverInstance.join(newClient);

        List<GlsUsageEntity> usages = new ArrayList<>();
        // Get all requested concurrent features
        FeatureSync[] fsArray = clientSync.getConcurrentFeatures();

        // For each feature
        for (FeatureSync featureSync : fsArray) {
            // Locate related feature slice
            String featureId = featureSync.getFeatureId();
            List<GlsFeatureSliceEntity> glsFeatureSliceEntities = featureSliceRepository
                    .findAllByInstanceAndFeatureIdAndPartitionName(serverInstance, featureId, decrypt(-20764, -1637));

            if (!glsFeatureSliceEntities.isEmpty()) {
                // Select only Normal Feature
                GlsFeatureSliceEntity glsFeatureSliceEntity = glsFeatureSliceEntities.get(0);
                // Check if feature in slice is normal feature - else we do not process it
                if (glsFeatureSliceEntity.getFeature().getFeatureKind() == FeatureKind.NORMAL_FEATURE) {
                    // Update usage if used count > 0
                    long expFeatureSyncCount = featureSync.getLongCount();
                    if (expFeatureSyncCount > 0) {
                        long newCount = glsFeatureSliceEntity.getUsed() + expFeatureSyncCount;
                        glsFeatureSliceEntity.setUsed(newCount);
                        featureSliceRepository.save(glsFeatureSliceEntity);
                        // Create usage
                        GlsUsageEntity usage = createUsage(newClient, glsFeatureSliceEntity, expFeatureSyncCount, featureSync.getExpiration());
                        usages.add(usage);
                    }
                    // Keep the latest expiration for the client
                    clientExpDate = Timestamp.max(featureSync.getExpiration(), clientExpDate);
                } // if ( feature.featureKind.NormalFeature )
            }
        }   // end foreach

        // Persist the client instance, as well as each of the usages.
        newClient.setExpires(TimestampConverter.toDate(clientExpDate));
        newClient.setReservationUpdateTime(serverInstance.getLastReservationTime());
        newClient.setRequestMapping(mapping);
        mapping.setLatestClient(newClient);

        clientRepository.save((GlsClientEntity) newClient);
        mappingRepository.save((GlsRequestMappingEntity) mapping);

        // Persist the usages created from aggregation
        if (!usages.isEmpty()) {
            usageRepository.saveAllInBatch(usages);
        }
        return lastEventTime;
    } // end recoverClientsAndUsagesFromBackOffice.

    private GlsUsageEntity createUsage(GlsClient clientInfo, GlsFeatureSlice featureSlice, long useCount,
                                 Timestamp expirationTime) {
        GlsUsageEntity usage = new GlsUsageEntity();

        usage.setUseCount(useCount);
        usage.setExpirationTime(expirationTime);
        usage.setFeatureSlice(featureSlice);
        usage.setClient(clientInfo);
        usage.setFeature(featureSlice.getFeature());
        return usage;
    } // end create Usage.

    // Decodes one of the class's encoded strings; decoded strings are cached.
    private static String decrypt(int id, int seed) {
        int index = (id ^ 0xffffaee5) & 0xffff;
        if (DECODED_STRINGS[index] == null) {
            char[] chars = ENCODED_STRINGS[index].toCharArray();
            int offset = keyOffset(chars[0] & 0xff);
            int evenKey = (seed & 0xff) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int n = 0; n < chars.length; n++) {
                if (n % 2 == 0) {
                    chars[n] = (char) (chars[n] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[n]) & 0xff;
                } else {
                    chars[n] = (char) (chars[n] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[n]) & 0xff;
                }
            }
            DECODED_STRINGS[index] = new String(chars).intern();
        }
        return DECODED_STRINGS[index];
    }

    private static int chunkMask(int position) {
        switch (position) {
            case 0: return 20;
            case 1: return 58;
            case 2: return 27;
            case 3: return 49;
            case 4: return 46;
            case 5: return 13;
            default: return 88;
        }
    }

    private static int keyOffset(int value) {
        switch (value) {
            case 0: return 165;
            case 1: return 215;
            case 2: return 251;
            case 3: return 254;
            case 4: return 216;
            case 5: return 26;
            case 6: return 163;
            case 7: return 250;
            case 8: return 48;
            case 9: return 84;
            case 10: return 147;
            case 11: return 28;
            case 12: return 83;
            case 13: return 16;
            case 14: return 95;
            case 15: return 114;
            case 16: return 47;
            case 17: return 126;
            case 18: return 212;
            case 19: return 46;
            case 20: return 57;
            case 21: return 20;
            case 22: return 233;
            case 23: return 23;
            case 24: return 105;
            case 25: return 34;
            case 26: return 90;
            case 27: return 51;
            case 28: return 63;
            case 29: return 149;
            case 30: return 106;
            case 31: return 121;
            case 32: return 168;
            case 33: return 145;
            case 34: return 78;
            case 35: return 97;
            case 36: return 208;
            case 37: return 151;
            case 38: return 199;
            case 39: return 186;
            case 40: return 229;
            case 41: return 176;
            case 42: return 167;
            case 43: return 194;
            case 44: return 244;
            case 45: return 162;
            case 46: return 50;
            case 47: return 205;
            case 48: return 60;
            case 49: return 183;
            case 50: return 111;
            case 51: return 74;
            case 52: return 249;
            case 53: return 13;
            case 54: return 125;
            case 55: return 201;
            case 56: return 158;
            case 57: return 179;
            case 58: return 172;
            case 59: return 49;
            case 60: return 123;
            case 61: return 118;
            case 62: return 32;
            case 63: return 110;
            case 64: return 253;
            case 65: return 69;
            case 66: return 185;
            case 67: return 45;
            case 68: return 62;
            case 69: return 195;
            case 70: return 5;
            case 71: return 153;
            case 72: return 187;
            case 73: return 230;
            case 74: return 127;
            case 75: return 239;
            case 76: return 100;
            case 77: return 143;
            case 78: return 7;
            case 79: return 0;
            case 80: return 41;
            case 81: return 15;
            case 82: return 124;
            case 83: return 231;
            case 84: return 91;
            case 85: return 128;
            case 86: return 159;
            case 87: return 104;
            case 88: return 72;
            case 89: return 156;
            case 90: return 152;
            case 91: return 82;
            case 92: return 30;
            case 93: return 192;
            case 94: return 248;
            case 95: return 3;
            case 96: return 79;
            case 97: return 191;
            case 98: return 224;
            case 99: return 196;
            case 100: return 181;
            case 101: return 98;
            case 102: return 240;
            case 103: return 148;
            case 104: return 137;
            case 105: return 66;
            case 106: return 160;
            case 107: return 59;
            case 108: return 107;
            case 109: return 214;
            case 110: return 157;
            case 111: return 222;
            case 112: return 136;
            case 113: return 139;
            case 114: return 150;
            case 115: return 52;
            case 116: return 198;
            case 117: return 115;
            case 118: return 75;
            case 119: return 243;
            case 120: return 209;
            case 121: return 211;
            case 122: return 10;
            case 123: return 39;
            case 124: return 131;
            case 125: return 122;
            case 126: return 44;
            case 127: return 96;
            case 128: return 247;
            case 129: return 154;
            case 130: return 65;
            case 131: return 4;
            case 132: return 108;
            case 133: return 237;
            case 134: return 14;
            case 135: return 204;
            case 136: return 155;
            case 137: return 67;
            case 138: return 102;
            case 139: return 101;
            case 140: return 94;
            case 141: return 161;
            case 142: return 142;
            case 143: return 164;
            case 144: return 35;
            case 145: return 144;
            case 146: return 86;
            case 147: return 43;
            case 148: return 120;
            case 149: return 171;
            case 150: return 1;
            case 151: return 73;
            case 152: return 255;
            case 153: return 85;
            case 154: return 11;
            case 155: return 31;
            case 156: return 225;
            case 157: return 246;
            case 158: return 116;
            case 159: return 189;
            case 160: return 206;
            case 161: return 141;
            case 162: return 235;
            case 163: return 197;
            case 164: return 56;
            case 165: return 70;
            case 166: return 217;
            case 167: return 68;
            case 168: return 228;
            case 169: return 223;
            case 170: return 8;
            case 171: return 129;
            case 172: return 241;
            case 173: return 64;
            case 174: return 81;
            case 175: return 55;
            case 176: return 99;
            case 177: return 135;
            case 178: return 213;
            case 179: return 29;
            case 180: return 6;
            case 181: return 77;
            case 182: return 80;
            case 183: return 174;
            case 184: return 132;
            case 185: return 238;
            case 186: return 188;
            case 187: return 130;
            case 188: return 177;
            case 189: return 219;
            case 190: return 71;
            case 191: return 112;
            case 192: return 24;
            case 193: return 21;
            case 194: return 42;
            case 195: return 193;
            case 196: return 134;
            case 197: return 210;
            case 198: return 54;
            case 199: return 178;
            case 200: return 88;
            case 201: return 92;
            case 202: return 22;
            case 203: return 53;
            case 204: return 89;
            case 205: return 220;
            case 206: return 12;
            case 207: return 218;
            case 208: return 242;
            case 209: return 18;
            case 210: return 140;
            case 211: return 227;
            case 212: return 40;
            case 213: return 173;
            case 214: return 169;
            case 215: return 190;
            case 216: return 170;
            case 217: return 25;
            case 218: return 61;
            case 219: return 87;
            case 220: return 36;
            case 221: return 103;
            case 222: return 76;
            case 223: return 232;
            case 224: return 117;
            case 225: return 109;
            case 226: return 138;
            case 227: return 119;
            case 228: return 17;
            case 229: return 221;
            case 230: return 113;
            case 231: return 245;
            case 232: return 33;
            case 233: return 180;
            case 234: return 207;
            case 235: return 226;
            case 236: return 58;
            case 237: return 9;
            case 238: return 234;
            case 239: return 184;
            case 240: return 27;
            case 241: return 202;
            case 242: return 252;
            case 243: return 175;
            case 244: return 38;
            case 245: return 182;
            case 246: return 37;
            case 247: return 166;
            case 248: return 2;
            case 249: return 93;
            case 250: return 146;
            case 251: return 133;
            case 252: return 203;
            case 253: return 19;
            case 254: return 236;
            default: return 200;
        }
    }
} // end ServerSyncProcessor.
