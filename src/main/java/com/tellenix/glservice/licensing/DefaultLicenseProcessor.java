/*
 * Turns a capability request's feature entries into license slice changes and usage records, then
 * saves them. For each entry, processRequest has the partitioning service pick slices, then either
 * returns counts to them (applyContext and processSlices) or takes counts from them
 * (allocateSlices and allocateRequest). Pending slice changes live in each slice's memento. Every
 * count calculation reads the memento first, so earlier changes in the same request are counted.
 * capRequestSave writes the collected slices and usages in one transaction and relinks the client
 * and the request mapping. Per-request data is always read through the requestBean provider.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.HostIdUrlCodec;
import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.entities.GlsFeatureSliceEntity;
import com.tellenix.glservice.entities.GlsRequestMappingEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.exceptions.LicensingException2;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.ReservationProcessingService;
import com.tellenix.glservice.interfaces.configuration.LicensingConfiguration;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.PartitionSaveDispatcher;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.SliceLogEvent;
import com.tellenix.glservice.repositories.GlsClientRepository;
import com.tellenix.glservice.repositories.GlsFeatureSliceRepository;
import com.tellenix.glservice.repositories.GlsRequestMappingRepository;
import com.tellenix.glservice.repositories.GlsServerInstanceRepository;
import com.tellenix.glservice.repositories.GlsUsageRepository;
import com.tellenix.glservice.request.CapRequestContext;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.types.FeatureKey;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.GlsHostIdImplementation;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Provider;
import javax.persistence.EntityManager;

import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Default impl class for LicensingOperations
 */
public class DefaultLicenseProcessor
    implements LicensingOperations
{
    private static final FormatLogger logger =
            FormatLogger.getLogger(DefaultLicenseProcessor.class);

    /**
     * Looked up by fixed index throughout the class, both for log formats and for the keys of the
     * reservation-count map read in allocateRequest; the static block fills all 31 slots once at
     * class load.
     */
    private static final String[] messages;

    // decodes the table of log messages and map keys
    static {
        String[] decoded = new String[31];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '?';
        int index = -1;
        int key = 79;
        boolean lastBlock = false;
        // Each pass takes a chunk whose length is read from the character just before it and XORs
        // every character with the current key combined with a mask that repeats every seven
        // positions; the decoded chunk is interned and stored in the next slot.
        while (dataLength > 0) {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    case 4:
                        mask = 102;
                        break;
                    case 5:
                        mask = 49;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            // When the first source is used up, the loop switches once to a second source with its
            // own key and starting chunk length; the lastBlock flag stops the loop after that
            // second source is used up.
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            data = "";
            dataLength = data.length();
            chunkLength = 2;
            index = -1;
            key = 55;
        }
        messages = decoded;
    }

    // keys of a slice's outcome entries: the slice, the client's usage, the overdraft and the
    // flexible count to return; a key that is absent (hidden) in this copy gets a key object of its
    // own, so that the entries stay apart
    private static final Object entityKey = keyOf(messages[22]);
    private static final Object clientKey = keyOf(messages[24]);
    private static final Object usageKey = keyOf(messages[28]);
    private static final Object overdraftKey = keyOf(messages[27]);

    private static Object keyOf(String key) {
        return key == null || key.isEmpty() ? new Object() : key;
    }

    private PartitioningService partitioningService;
    private GlsFeatureSliceRepository featureSliceRepository;
    private GlsClientRepository clientRepository;
    private GlsRequestMappingRepository mappingRepository;
    protected LicensingConfiguration configuration;
    private ReservationProcessingService reservationProcessingService;
    private ReservationService reservationService;

    /**
     * Held as a Provider and read through get() at each use, never cached in a field; it supplies
     * the server instance, timestamp, request mapping, host id and capability request and response
     * used throughout.
     */
    protected Provider<GlsRequest> requestBean;
    private GlsUsageRepository usageRepository;

    private EntityManager entityManager;
    private GlsServerInstanceRepository instanceRepository;

    @Autowired
    public void setReservationProcessingService(ReservationProcessingService rpService) {
        reservationProcessingService = rpService;
    }

    @Autowired
    public void setReservationService(ReservationService rService) {
        reservationService = rService;
    }

    @Autowired
    public void setInstanceRepository(GlsServerInstanceRepository instanceRepository) {
        this.instanceRepository = instanceRepository;
    }

    @Autowired
    public void setClientRepository(GlsClientRepository clientRepository) {
        this.clientRepository = clientRepository;
    }

    @Autowired
    public void setMappingRepository(GlsRequestMappingRepository mappingRepository) {
        this.mappingRepository = mappingRepository;
    }

    @Autowired
    public void setPartitioningService(PartitioningService partitioningService) {
        this.partitioningService = partitioningService;
    }

    @Autowired
    public void setConfiguration(LicensingConfiguration configuration) {
        this.configuration = configuration;
    }

    @Autowired
    public void setFeatureSliceRepository(GlsFeatureSliceRepository featureSliceRepository) {
        this.featureSliceRepository = featureSliceRepository;
    }

    @Autowired
    public void setRequestBean(Provider<GlsRequest> requestBean) {
        this.requestBean = requestBean;
    }

    @Autowired
    public void setUsageRepository(GlsUsageRepository usageRepository) {
        this.usageRepository = usageRepository;
    }

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Walks the feature entries in order, giving each one its slices and then sending it down the
     * return path (positive return count, through applyContext) or the allocation path
     * (allocateSlices). Slices and usages produced by earlier entries stay in the shared lists, so
     * later entries see their pending mementos. Reservations replaced by a return are passed on to
     * the next entry.
     */
    @Override
    public void processRequest(List<FeatureEntry> requestParameterList, GlsClient newClient,
            GlsClient previousClient, LicensingOutcome outcome,
            List<? extends GlsFeatureSlice> slicesToBePersisted,
            List<? extends GlsUsage> usagesToBePersisted, LicenseExpiryCalculator expiryCalculator,
            ModelResult result, List<GlsReservationEntry> reservation) throws FlxException {

        // Partition names picked so far for each feature name and version; selectSlices receives
        // the same list for repeated entries of one feature, and the map is emptied when the loop
        // ends.
        Map<FeatureKey, List<String>> name2Partition = new HashMap<>();
        for (FeatureEntry requestParameter : requestParameterList) {
            // A positive return count makes this a return entry; it controls both the slice lookup
            // here and the choice between applyContext and allocateSlices further down.
            boolean incremental = requestParameter.getReturnCount() > 0;
            String key = requestParameter.getFeatureName();
            List<String> selectedPartition = name2Partition.computeIfAbsent(
                    new FeatureKey(key, requestParameter.getFeatureVersion()), k -> new ArrayList<>());

            Optional<List<GlsFeatureSliceEntity>> slices = null;

            try {
                // A return that names its slices looks those slices up directly by id; every other
                // entry either is denied by the selector or goes through partition-based
                // selection.
                if (incremental && !requestParameter.getSliceIds().isEmpty()) {
                    slices = partitioningService.findSlicesByIds(requestParameter.getSliceIds(),
                            requestParameter.getFeatureName(), requestParameter.getFeatureVersion());
                } else if (requestParameter.isExcludedBySelector()) {
                    // An entry the selector excludes is denied for its full requested count and
                    // receives no slices and no usages.
                    outcome.addDenied(requestParameter.getFeatureName(), requestParameter.getFeatureVersion(),
                            requestParameter.getRequestedCount());
                    continue;
                } else {
                    slices = partitioningService.selectSlices(
                            requestBean.get().getServerInstance(),
                            result.getPartitionNames(), requestParameter.getFeatureName(),
                            requestParameter.getFeatureVersion(), incremental,
                            getRequestDictionary(),
                            requestBean.get().getCapabilityRequest().isIncremental(),
                            selectedPartition, expiryCalculator.getExpiryPolicy());
                }
            } catch (LicensingException2 e) {
                // The exception records its own result on the outcome, and the empty Optional
                // sends the entry into the no-slices branch below.
                e.applyTo(outcome);
                slices = Optional.empty();
            }

            if (slices.isPresent()) {
                // A concurrent feature that returns counts without naming slices is only logged
                // and skipped, so no counts are given back for it here.
                if (incremental && slices.get().get(0).getFeature().isConcurrent()
                        && requestParameter.getSliceIds().isEmpty()) {
                    logger.fmtInfo(messages[20],
                            requestParameter.getReturnCount(), requestParameter.getFeatureName(),
                            requestParameter.getFeatureVersion());
                    continue;
                }

                requestParameter.setSlices((List) slices.get());
            } else {
                logger.debug(messages[17] + requestParameter.getFeatureName()
                        + messages[9] + requestParameter.getFeatureVersion());

                // With no slices found, only a slice-specific entry goes on; allocateRequest can
                // still load its one slice from the repository by id.
                if (!requestParameter.isSliceSpecific()) {
                    continue;
                }
            }

            // The allocation path counts this down as slices are used; the return path keeps its
            // own counter in the LicensingContext.
            AtomicLong remCountToAllocate = new AtomicLong(requestParameter.getAllocateCount());
            long requestedCount = requestParameter.getReturnCount();
            if (requestedCount > 0) {

                LicensingContext requestContext =
                        new LicensingContext(requestBean.get().getServerInstance(), newClient, outcome,
                                (List) slicesToBePersisted, (List) usagesToBePersisted, expiryCalculator,
                                requestParameter, new AtomicLong(requestedCount),
                                requestBean.get().getTimestamp(), result);
                requestContext.setReservations(reservation);
                requestContext.setPreviousClient(previousClient);

                applyContext(requestContext);

                // The context's reservations replace the running list only when non-empty, so an
                // entry that found no reservations does not wipe out those found by an earlier
                // entry.
                reservation = requestContext.getReservations().isEmpty() ? reservation
                        : requestContext.getReservations();
            } else {
                allocateSlices(newClient, outcome, (List) slicesToBePersisted, (List) usagesToBePersisted,
                        expiryCalculator, requestParameter, remCountToAllocate, result,
                        reservation, new FeatureAllocation(previousClient,
                                requestBean.get().getCapabilityRequest().isIncremental(),
                                requestParameter.isRenewOfPreviousCounts(), requestBean.get().isTrustedRequest()),
                        previousClient);
            }

            // Runs on the whole shared list after every entry, which includes slices added by
            // earlier entries, before the next entry computes from their mementos.
            slicesToBePersisted.forEach(slice -> ((GlsFeatureSliceEntity) slice).clearMementoPrevState());
        }
        // Each entry's slice list is cleared once all entries are processed, so the entries no
        // longer hold slice references after this call.
        requestParameterList.forEach(entry -> entry.getSlices().clear());
        name2Partition.clear();
    }

    /**
     * Gives selectSlices null both when the request has no dictionary and when it has an empty
     * one, so the two cases act the same.
     */
    private Dictionary getRequestDictionary() {
        return Optional.ofNullable(requestBean.get().getRequestDetails().getDictionary())
                .filter(d -> d.size() > 0).orElse(null);
    }

    /**
     * Saves the result of processRequest inside one licensing transaction. The previous client is
     * released, slices are batch-saved, usages are merged per slice and bound to the saved slices
     * and the adjusted client, and then saved. In preview, every one of these writes is skipped. A
     * pending maintenance end time on the server instance is saved either way. Returns the saved
     * usages, or the input list when nothing was saved.
     */
    @Override
    @LicensingTransaction
    @Instrumentation.Transaction(transactionType = "Cap Request",
                                 transactionName = "cap save",
                                 traceHeadline = "cap save",
                                 timer = "cap save")
    public List<? extends GlsUsage> capRequestSave(CapRequestContext requestOperation,
            LicenseExpiryCalculator expiryCalculator,
            List<? extends GlsFeatureSlice> slicesToBePersisted,
            List<? extends GlsUsage> usagesToBePersisted, GlsClient newClient)
                    throws FlxException {

        // Read before adjustClient changes the mapping, so this is the client that the request
        // replaces.
        GlsClient previousClient = requestBean.get().getRequestMapping().getLatestClient();
        // Only non-REPORT operations go through prepareClient's clone check and its capability
        // response time update.
        newClient = (requestOperation.getOperation() == SharedConstants.RequestOperation.REPORT)
                ? newClient : prepareClient(newClient);

        // Runs in preview as well, so preview slices carry their pending memento values even
        // though nothing is saved.
        slicesToBePersisted.forEach(slice -> ((GlsFeatureSliceEntity) slice).useMemento());
        if (!requestBean.get().isPreview()) {
            releaseClient(previousClient);
            if (!slicesToBePersisted.isEmpty()) {
                // The saved slices replace the list, so the id map built below points usages at
                // the persisted entities.
                slicesToBePersisted = featureSliceRepository.saveAllInBatch((List) slicesToBePersisted);
                for (GlsFeatureSlice slice : slicesToBePersisted) {
                    SliceLogEvent.SLICE_CHANGED.log(slice, messages[19]);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[14] + slicesToBePersisted);
                }
            }
            if (!usagesToBePersisted.isEmpty()) {
                usagesToBePersisted = refreshUsages((List<GlsUsageEntity>) usagesToBePersisted);
                // Slice ids must be unique in this list, because Collectors.toMap throws
                // IllegalStateException on a duplicate key.
                Map<Long, GlsFeatureSlice> slicesMap = slicesToBePersisted.stream()
                        .collect(Collectors.toMap(GlsFeatureSlice::getId, p -> (GlsFeatureSlice) p));

                for (GlsUsage usage : usagesToBePersisted) {
                    // Usages whose slice was not saved in this batch keep the slice reference they
                    // already had.
                    GlsFeatureSlice slice = slicesMap.get(usage.getFeatureSlice().getId());
                    if (slice != null) {
                        usage.setFeatureSlice(slice);
                    }
                }
                // adjustClient saves the client and the mapping; every usage is then pointed at
                // the returned saved client before the usages themselves are saved.
                GlsClient updatedClient = adjustClient(newClient, expiryCalculator, usagesToBePersisted);
                for (GlsUsage usage : usagesToBePersisted) {
                    usage.setClient(updatedClient);
                }

                usagesToBePersisted = usageRepository.saveAllInBatch((List) usagesToBePersisted);
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[1] + usagesToBePersisted);
                }
            }
        }
        GlsServerInstance instance = requestBean.get().getServerInstance();
        // A value of 0 means no change is pending; any other value becomes the instance's
        // maintenance end time and is saved, in preview too.
        if (instance.getMaintenanceEndTimeModified() != 0L) {
            instance.setMaintenanceEndTime(instance.getMaintenanceEndTimeModified());
            instanceRepository.save(instance);
        }
        return usagesToBePersisted;
    }

    /**
     * Only in preview: detaches the state's usages and slices from the persistence context so
     * their in-memory changes are not written back to the database. Outside preview it does
     * nothing.
     */
    @Override
    @LicensingTransaction
    public void detachPreviewEntities(TransactionState state) {
        if (!requestBean.get().isPreview()) {
            return;
        }
        usageRepository.detachUsages(state.usages);
        state.featureSlices.forEach(entityManager::detach);

    }

    /**
     * Unlinks the previous client from its request mapping, then either deletes it or keeps it
     * marked as returned with an expiry equal to the request timestamp, depending on server
     * configuration. A null client is ignored.
     */
    private void releaseClient(GlsClient previousClient) {
        if (previousClient != null) {
            previousClient.setRequestMapping(null);
            if (configuration.isDeleteReleasedClients(requestBean.get().getServerInstance())) {
                clientRepository.delete((GlsClientEntity) previousClient);
            } else {
                previousClient.setConcurrentReturned(true);
                previousClient.setExpires(requestBean.get().getTimestamp().toDate());
                clientRepository.save((GlsClientEntity) previousClient);
            }
        }
    }

    /**
     * Works out one return entry with processSlices into local lists and commits only when the
     * remaining count reaches exactly 0. Example: returning 5 from slices that can give back 3 and
     * 2 commits both. If only 3 can be returned, 2 remain, so every slice memento is reverted, the
     * context's reservations are cleared and the entry is denied.
     */
    @Override
    public void applyContext(LicensingContext processReturnParams)
            throws FlxException {

        List<GlsFeatureSliceEntity> slicesPersisted = new ArrayList<>();
        List<GlsUsageEntity> usagesToBePersisted = new ArrayList<>();

        processSlices(processReturnParams, slicesPersisted, usagesToBePersisted);

        FeatureEntry requestParameter = processReturnParams.getRequestParameter();
        final LicensingOutcome outcome = processReturnParams.getOutcome();
        if (processReturnParams.getRemainingCounts().get() == 0) {
            processReturnParams.getUsagesToPersist().addAll(usagesToBePersisted);
            // Taking out equal slices and adding them again replaces older copies in the shared
            // list with the ones carrying this entry's memento changes.
            processReturnParams.getSlicesToPersist().removeAll(slicesPersisted);
            processReturnParams.getSlicesToPersist().addAll(slicesPersisted);

            // The message is built inside a supplier and lists only slices that actually gave back
            // normal or overdraft counts.
            logger.fmtLicensing(() -> {
                return MessageFormat.format(messages[16],
                        requestParameter.getFeatureName(), requestParameter.getFeatureVersion(),
                        requestParameter.getReturnCount(),
                        Objects.toString(processReturnParams.getClient().getCorrelationId()),
                        slicesPersisted.stream().filter(p -> p.getNormalRet() > 0 || p.getOverdraftRet() > 0)
                                .map(GlsFeatureSliceEntity::getSliceReturnDesc)
                                .collect(Collectors.joining(messages[26], "", "")));
            });

        } else {
            slicesPersisted.forEach(GlsFeatureSliceEntity::revertMemento);
            processReturnParams.getReservations().clear();
            outcome.addDenied(requestParameter.getFeatureName(), requestParameter.getFeatureVersion(),
                    requestParameter.getRequestedCount());
        }
    }

    /**
     * Runs allocateRequest for one entry, then judges the remaining count. A partial entry keeps
     * whatever was taken. A remaining count of 0, or Long.MAX_VALUE for an unlimited slice, counts
     * as fully served. Otherwise the entry is denied or limited, and if anything was taken it is
     * rolled back and reservations are written back. Kept slices replace older copies in the
     * shared slice list.
     */
    private void allocateSlices(GlsClient newClient, LicensingOutcome outcome,
            List<GlsFeatureSliceEntity> slicesToBePersisted, List<GlsUsageEntity> usagesToBePersisted,
            LicenseExpiryCalculator expiryCalculator, FeatureEntry requestParameter,
            AtomicLong remCountToAllocate, ModelResult result, List<GlsReservationEntry> reservations,
            FeatureAllocation fAleloc, GlsClient previousClient) {

        List<GlsFeatureSliceEntity> allocatedSlices = new ArrayList<>();
        List<GlsUsageEntity> usages = new ArrayList<>();

        allocateRequest(requestParameter, remCountToAllocate, newClient, usages, allocatedSlices,
                expiryCalculator, slicesToBePersisted, result, reservations, fAleloc, previousClient);

        long remainingCount = remCountToAllocate.get();

        // This early exit records nothing and only happens when the remaining count is greater
        // than both the allocate count and the count to retain.
        if ((requestParameter.getAllocateCount() < remainingCount
                && requestParameter.getCountToRetain() < remainingCount)) {
            return;
        }

        if (requestParameter.isPartial()) {
            if (logger.isLicensingEnabled()) {
                Supplier<String> message = buildMessage(newClient, requestParameter,
                        allocatedSlices, true);
                logger.fmtLicensing(message);
            } else {
                Supplier<String> message = buildMessage(newClient, requestParameter,
                        null, true);
                logger.fmtInfo(message);
            }

            slicesToBePersisted.removeAll(allocatedSlices);
            slicesToBePersisted.addAll(allocatedSlices);
            usagesToBePersisted.addAll(usages);
            return;
        }

        // allocateRequest never subtracts from a Long.MAX_VALUE count, so that value here means an
        // unlimited slice served the request.
        if (remainingCount == 0L || remainingCount == Long.MAX_VALUE) {
            if (logger.isLicensingEnabled()) {
                Supplier<String> message = buildMessage(newClient, requestParameter,
                        allocatedSlices, false);
                logger.fmtLicensing(message);
            } else {
                Supplier<String> message = buildMessage(newClient, requestParameter,
                        null, false);
                logger.fmtInfo(message);
            }
            slicesToBePersisted.removeAll(allocatedSlices);
            slicesToBePersisted.addAll(allocatedSlices);
            usagesToBePersisted.addAll(usages);
            return;
        }

        // On a shortfall, usages for a retained count are still kept, although the slices are not
        // added to the shared list.
        if (requestParameter.getCountToRetain() > 0) {
            usagesToBePersisted.addAll(usages);
        }

        // The FeatureAllocation decides whether the shortfall is reported as limited or as a plain
        // denial; both use the entry's full requested count.
        if (!fAleloc.isLimited()) {
            logger.fmtTrace(messages[5], new Object[] {requestParameter, remainingCount});
            outcome.addDenied(requestParameter.getFeatureName(), requestParameter.getFeatureVersion(),
                    requestParameter.getRequestedCount());
        } else {
            logger.fmtTrace(messages[25], new Object[] {requestParameter, remainingCount});
            outcome.addLimited(requestParameter.getFeatureName(), requestParameter.getFeatureVersion(),
                    requestParameter.getRequestedCount());
        }

        // Rolls back only when some count was taken. Example: allocate 10 with 4 left means 6 were
        // taken, so the slice mementos are reverted and the adjusted reservations are written back
        // and cleared.
        if (requestParameter.getAllocateCount() > remainingCount) {
            allocatedSlices.forEach(GlsFeatureSliceEntity::revertMemento);

            if (reservations != null && !reservations.isEmpty()) {
                reservationService.updateReservations(reservations);
                reservations.clear();
            }
        }
    }

    /**
     * Chooses a message format and a count, then formats lazily in the returned supplier. A
     * slice-specific entry reports its count to retain; any other entry reports its requested
     * count, or its allocate count when the requested count is 0. A null or empty slice list
     * leaves out the per-slice acquire details.
     */
    protected Supplier<String> buildMessage(GlsClient newClient, FeatureEntry requestParameter,
            List<GlsFeatureSliceEntity> allocatedSlices, boolean isPartial) {
        String baseMessage = requestParameter.isSliceSpecific() ? messages[18]
                : messages[21] + (isPartial ? messages[15] : "") + messages[0];

        long requestedCount = requestParameter.isSliceSpecific() ? requestParameter.getCountToRetain()
                : (requestParameter.getRequestedCount() == 0 ? requestParameter.getAllocateCount()
                        : requestParameter.getRequestedCount());
        return () -> {
            String message = MessageFormat.format(baseMessage,
                    requestParameter.getFeatureName(), requestParameter.getFeatureVersion(), requestedCount,
                    Objects.toString(newClient.getCorrelationId()));
            if (allocatedSlices != null && !allocatedSlices.isEmpty()) {
                String allocMessage = MessageFormat.format(messages[10], requestParameter.getAllocateCount(),
                        allocatedSlices.stream()
                                .filter(p -> p.getNormalAcq() > 0 || p.getOverdraftAcq() > 0)
                                .map(GlsFeatureSliceEntity::getSliceAcquireDesc)
                                .collect(Collectors.joining(messages[29])));
                message += allocMessage;
            }
            return message;
        };
    }

    /**
     * Sets up the client before saving. Any concurrent usage with a positive count sets the
     * response renew interval; otherwise the client is marked as returned. The expiry is the later
     * of the previous client's expiry and the calculator's expiry. The mapping is saved with no
     * latest client, then linked to the new client, which is saved and returned.
     */
    @Override
    public GlsClient adjustClient(GlsClient newClient, LicenseExpiryCalculator expiryCalculator,
            List<? extends GlsUsage> usagesPersisted) {

        if (!usagesPersisted.isEmpty()) {
            if (hasConcurrentUsage((List<GlsUsageEntity>) usagesPersisted)) {
                requestBean.get().getCapabilityResponse().setRenewInterval(expiryCalculator.getMinRenewalSeconds());
            } else {
                newClient.setConcurrentReturned(true);
            }
        }
        Timestamp expiry = null;
        // The previous-client expiry is set on the calculator only by createUsage when duplicate
        // clients are allowed; without it, the calculator's own expiry is used, and a null expiry
        // leaves the client's expiry unchanged.
        if (expiryCalculator.getPreviousClientExpiry() != null) {
            expiry = Timestamp.max(expiryCalculator.getPreviousClientExpiry(),
                    expiryCalculator.getExpiry());
        } else {
            expiry = expiryCalculator.getExpiry();
        }
        if (expiry != null) {
            newClient.setExpires(expiry.getMilliseconds());
        }

        GlsRequestMapping mapping = requestBean.get().getRequestMapping();
        mapping.setLatestClient(null);

        mapping = mappingRepository.save((GlsRequestMappingEntity) mapping);
        mapping.setLatestClient(newClient);
        newClient = clientRepository.save((GlsClientEntity) newClient);

        if (logger.isDebugEnabled()) {
            logger.debug(messages[8] + newClient + messages[13] + mapping);
        }
        return newClient;
    }

    /**
     * Merges usages that share a feature slice into the first one found. Use, reserved and
     * requested-used counts are summed, and consumed, expiration and updated times take the later
     * value. Example: two usages on one slice with use counts 2 and 3 become a single usage with
     * 5. The order of the result follows the HashMap, not the input.
     */
    @Override
    public List<GlsUsageEntity> refreshUsages(List<GlsUsageEntity> usages) {

        return usages.stream().collect(
                Collectors.collectingAndThen(Collectors.toMap(GlsUsageEntity::getFeatureSlice, Function.identity(), (p1, p2) -> {
                    p1.setUseCount(p1.getUseCount() + p2.getUseCount());
                    p1.setReservedCount(p1.getReservedCount() + p2.getReservedCount());
                    p1.setRequestedUsedCount(p1.getRequestedUsedCount() + p2.getRequestedUsedCount());
                    Timestamp timestamp = Timestamp.max(p1.getConsumedTime(), p2.getConsumedTime());
                    if (timestamp != null) {
                        p1.setConsumedTime(timestamp);
                    }
                    timestamp = Timestamp.max(p1.getExpirationTime(), p2.getExpirationTime());
                    if (timestamp != null) {
                        p1.setExpirationTime(timestamp);
                    }
                    timestamp = Timestamp.max(p1.getUpdatedTime(), p2.getUpdatedTime());
                    if (timestamp != null) {
                        p1.setUpdatedTime(timestamp);
                    }
                    return p1;
                }), slicesMap -> new ArrayList<>(slicesMap.values())));
    }

    /**
     * Flags a possible clone. The new client first stores the response's last update time. If a
     * previous client exists, and the request carries a non-zero last update time that differs
     * from the seconds the previous client stored, the client and the response are both marked.
     * Example: the request sends 1000 and the previous client stored 900, so it is flagged; a
     * request sending 0 is never flagged.
     */
    @Override
    public GlsClient prepareClient(GlsClient newClient) throws FlxException {
        long currentHash = requestBean.get().getCapabilityRequest().getLastUpdateTime();
        newClient.setLastCapabilityResponseTime(requestBean.get().getCapabilityResponse().getLastUpdateTime());
        long previousHash = 0;
        Optional<GlsClient> previousClient = requestBean.get().findClient();
        if (previousClient.isPresent()) {
            GlsClient previous = previousClient.get();
            if (previous.getLastCapabilityResponseTime() != null) {
                previousHash = previous.getLastCapabilityResponseTime().getSeconds();
            }
            if (currentHash != 0 && currentHash != previousHash) {
                newClient.setCloneSuspect(true);
                logger.fmtDebug(messages[4], newClient.getHostid().getHostidValue());
                requestBean.get().getCapabilityResponse().setCloneSuspect(true);
            }
        }
        return newClient;
    }

    /**
     * Works out the normal count to take from one slice. An uncounted slice lets the
     * FeatureAllocation decide from the remaining count. A Long.MAX_VALUE slice returns
     * Long.MAX_VALUE. Otherwise the free count is passed through the FeatureAllocation, capped by
     * the remaining count and recorded with allocate. Example: slice 10, used 7, remaining 5 gives
     * 3 free and takes 3, if the FeatureAllocation leaves 3 in place.
     */
    private long computeNormalAcquire(GlsFeatureSliceEntity glsFeatureSlice,
            AtomicLong countsToAllocate, FeatureAllocation fAlloc) {
        long remCounts = countsToAllocate.get();

        if (glsFeatureSlice.isUncounted()) {
            return fAlloc.computeAvailable(glsFeatureSlice, remCounts);
        }

        GlsFeatureSliceEntity.SliceMemento memento = glsFeatureSlice.getMemento();
        long slice = memento != null ? memento.getSlice() : glsFeatureSlice.getSlice();
        long used = memento != null ? memento.getUsed() : glsFeatureSlice.getUsed();
        if (slice == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        long available = slice - used;
        // An overused slice yields 0 without asking the FeatureAllocation, and allocate is then
        // called with 0.
        if (available < 0) {
            available = 0;
        } else {
            available = fAlloc.computeAvailable(glsFeatureSlice, available);
        }
        available = Math.min(remCounts, available);
        fAlloc.allocate(available);
        return available;
    }

    /**
     * Count a reservation-aware allocation can take from a slice, capped by the remaining count.
     * Example: slice 10, used 6, overdraft used 1, reserved used 2, slice reserved 4, host
     * reservation 3, remaining 8. Normal used is 5; the non-reserved part is 6 with 3 of it used;
     * the host's share is min(3, 5) = 3; adding 3 free non-reserved gives 6, so 6 is returned.
     * When only reserved counts may be served, the answer is 3.
     */
    protected long computeAvailableCounts(GlsFeatureSliceEntity glsFeatureSlice,
            long countsReservedForRequestedHostID, AtomicLong countsToAllocate,
            boolean onlyReservedCountsToServe) {
        long remCounts = countsToAllocate.get();

        if (glsFeatureSlice.isUncounted()) {
            // Uncounted slices and Long.MAX_VALUE slices skip the reservation split completely.
            return remCounts;
        }

        GlsFeatureSliceEntity.SliceMemento memento = glsFeatureSlice.getMemento();
        long slice = memento != null ? memento.getSlice() : glsFeatureSlice.getSlice();
        long used = memento != null ? memento.getUsed() : glsFeatureSlice.getUsed();
        long reserved = memento != null ? memento.getReservedUsed() : glsFeatureSlice.getReservedUsed();
        long overdraft = memento != null ? memento.getOverdraftUsed() : glsFeatureSlice.getOverdraftUsed();

        if (slice == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        long normalUsed = used - overdraft;
        long available = slice - normalUsed;
        if (available <= 0) {
            return 0;
        }

        long availableNPR_Count = slice - glsFeatureSlice.getReserved();
        long usedNPR_Count = Long.min(availableNPR_Count, (used - reserved - overdraft));

        available = Long.min(countsReservedForRequestedHostID, slice - normalUsed);
        if (!onlyReservedCountsToServe) {
            available += (availableNPR_Count - usedNPR_Count);
        }
        available = available < 0 ? 0 : available;
        return Math.min(remCounts, available);
    }

    /**
     * Overdraft count a default-partition slice can add. A feature with uncapped overdraft takes
     * everything remaining. Otherwise the slice's overdraft count is used in full when the slice
     * itself is uncapped, or minus the overdraft already used when it is not, and the answer is
     * capped by the remaining count. Example: overdraft 5, used 2, remaining 4 gives 3. A slice
     * with no overdraft count gives 0.
     */
    protected long computeOverdraftAvailable(GlsFeatureSliceEntity glsFeatureSlice, long remainingCountsTobeAllocate) {
        if (glsFeatureSlice.getFeature().isUncappedOverdraft()) {
            return remainingCountsTobeAllocate;
        }

        if (glsFeatureSlice.getOverdraftCount() > 0) {

            GlsFeatureSliceEntity.SliceMemento memento = glsFeatureSlice.getMemento();
            long overdraftUsed = memento != null ? memento.getOverdraftUsed() : glsFeatureSlice.getOverdraftUsed();
            long availableOverdraftCount = glsFeatureSlice.isUncappedOverdraft() ? glsFeatureSlice.getOverdraftCount()
                    : glsFeatureSlice.getOverdraftCount() - overdraftUsed;
            if (remainingCountsTobeAllocate > availableOverdraftCount) {
                return availableOverdraftCount;
            } else {
                return remainingCountsTobeAllocate;
            }
        }
        return 0;
    }

    /**
     * Adds up, per feature name and version, the requested counts of slices outside the default
     * partition; default-partition slices leave the map unchanged. The same map is returned so
     * callers can keep adding to it.
     */
    protected Map<FeatureKey, Long> recordRequestedCounts(Map<FeatureKey, Long> reservedCounts,
            GlsFeatureSliceEntity glsFeatureSlice) {
        FeatureKey key = null;
        if (!glsFeatureSlice.isInDefaultPartition()) {
            key = new FeatureKey(glsFeatureSlice.getFeatureName(),
                    glsFeatureSlice.getFeatureVersion());
            if (reservedCounts.containsKey(key)) {
                reservedCounts.put(key, reservedCounts.get(key) + glsFeatureSlice.getRequested());
                return reservedCounts;
            }
            reservedCounts.put(key, glsFeatureSlice.getRequested());
        }
        return reservedCounts;
    }

    /**
     * Stores the given reservation count for the slice's feature, only when the slice is in the
     * default partition, replacing any earlier value for that feature.
     */
    private Map<FeatureKey, Long> recordReservedCount(Map<FeatureKey, Long> reservedCounts,
            GlsFeatureSliceEntity glsFeatureSlice, long reservedCount) {
        FeatureKey key = new FeatureKey(glsFeatureSlice.getFeatureName(),
                glsFeatureSlice.getFeatureVersion());
        if (glsFeatureSlice.isInDefaultPartition()) {
            reservedCounts.put(key, reservedCount);
        }
        return reservedCounts;
    }

    /**
     * Copies the recorded count for the usage's feature into its reserved count, only for slices
     * that are not metered and not in the default partition; other usages keep their current
     * value.
     */
    protected void applyReservedCount(GlsUsageEntity usage, Map<FeatureKey, Long> reservedCounts) {
        FeatureKey key = new FeatureKey(usage.getFeature().getFeatureName(),
                usage.getFeature().getFeatureVersion());
        if (!usage.getFeatureSlice().isMetered() && reservedCounts.containsKey(key)
                && !usage.getFeatureSlice().isInDefaultPartition()) {
            usage.setReservedCount(reservedCounts.get(key));
        }
    }

    /**
     * Works out the per-slice return for one entry in two passes. The first pass gives each usable
     * slice flexible, normal and overdraft returns from the shared remaining count and stores them
     * by slice id. The second pass writes the overdraft and normal returns to each slice memento,
     * deducts reserved counts, creates the retained usage and adjusts reservations. The touched
     * slices are then merged into the list to persist.
     */
    private void processSlices(LicensingContext processReturnParams,
            List<GlsFeatureSliceEntity> slicesToBePersisted,
            List<GlsUsageEntity> usagesToBePersisted) throws FlxException {

        List<? extends GlsFeatureSlice> slices = processReturnParams.getRequestParameter().getSlices();
        boolean isZeroCountReturn = false;
        GlsServerInstance serverInstance = processReturnParams.getServerInstance();
        AtomicLong remainingCounts = processReturnParams.getRemainingCounts();
        GlsClient newClient = processReturnParams.getClient();
        GlsClient previousClient = processReturnParams.getPreviousClient();
        List<GlsReservationEntry> existingReservations = processReturnParams.getReservations();
        long requestedCountToReturn = processReturnParams.getRequestParameter().getRequestedCount();

        Map<Long, Map<Object, Object>> outcomeHolder = new HashMap<>(slices.size());
        Map<FeatureKey, Long> reservedCounts = new HashMap<>();

        for (GlsFeatureSlice glsFeatureSlice : slices) {

            long slice = glsFeatureSlice.getSlice();
            // The check reads the stored slice count, not the memento, and a slice with neither
            // slice count nor overdraft is left out of both passes.
            if (slice == 0 && glsFeatureSlice.getOverdraftCount() == 0) {
                continue;
            }

            GlsFeatureSliceEntity finalSlice = (GlsFeatureSliceEntity) glsFeatureSlice;
            // The flag is set by the first slice that is not skipped, so only that slice decides
            // whether a metered feature resets the remaining count to the absolute requested
            // count.
            if (!isZeroCountReturn) {
                if (finalSlice.isMetered()) {
                    remainingCounts.set(Math.abs(requestedCountToReturn));
                }
                isZeroCountReturn = true;
            }

            GlsFeatureSliceEntity feature = resolveOrphaned(slicesToBePersisted,
                    remainingCounts, finalSlice);
            reservedCounts = recordRequestedCounts(reservedCounts, feature);

            // Each of the three deductions reduces the same shared counter in turn, flexible
            // return first, then the normal return from the partitioning service, then the
            // overdraft, so a later slice only sees what earlier ones left.
            long localFlexibleReturnCount = partitioningService.computeFlexibleReturn(feature,
                    remainingCounts.get());
            remainingCounts.addAndGet(-localFlexibleReturnCount);

            remainingCounts.set(partitioningService.applyNormalReturn(remainingCounts.get(), feature,
                    slicesToBePersisted, processReturnParams.getModelResult()));

            Map<Object, Object> sliceToReturn = new HashMap<>();

            long overdraftToReturn = computeOverdraftReturn(feature, remainingCounts.get());
            remainingCounts.addAndGet(-overdraftToReturn);

            // Stored under the keys named in the field comments: the flexible count under
            // overdraftKey, the slice under entityKey and the overdraft return under usageKey.
            sliceToReturn.put(overdraftKey, localFlexibleReturnCount);
            sliceToReturn.put(entityKey, feature);
            sliceToReturn.put(usageKey, overdraftToReturn);

            outcomeHolder.put(glsFeatureSlice.getId(), sliceToReturn);
        }

        if (!outcomeHolder.isEmpty()) {
            List<GlsFeatureSliceEntity> sliceToReturnToLicensingContext = new ArrayList<>(slices.size());
            long returnReservedCount = processReturnParams.getRequestParameter().getReservedCountToDeduct();

            for (GlsFeatureSlice glsFeatureSlice : slices) {
                //need to get from slicesToReturn outcome and store with proper entity
                Map<Object, Object> outcome = outcomeHolder.get(glsFeatureSlice.getId());
                if (outcome == null) {
                    continue;
                }

                GlsFeatureSliceEntity slice = (GlsFeatureSliceEntity) outcome.get(entityKey);
                Long overdraftToReturn = (Long) outcome.get(usageKey);
                // The overdraft return goes into the memento as negatives in the second and fourth
                // positions, the same positions allocateRequest fills with positive values when
                // overdraft is acquired.
                slice.setMemento(0, -overdraftToReturn, 0, -overdraftToReturn);
                long normal = 0;
                slice.setOverdraftRet(overdraftToReturn);
                long reservedCountToDeduct = 0;
                if (remainingCounts.get() > 0) {
                    normal = computeReturnCounts(serverInstance, slice, remainingCounts, slicesToBePersisted);
                    remainingCounts.addAndGet(-normal);
                    // Reserved counts deducted are the smallest of what the entry may still
                    // deduct, the normal return and the slice's reserved used. Example: budget 4,
                    // normal 3, reserved used 2 deducts 2 and leaves a budget of 2 for later
                    // slices.
                    reservedCountToDeduct = Long.min(returnReservedCount,
                            Long.min(normal, slice.getReservedUsed()));
                    slice.setMemento(0, -normal, -reservedCountToDeduct, 0);
                    returnReservedCount = returnReservedCount - reservedCountToDeduct;
                    if (reservedCountToDeduct != 0 && null != previousClient && existingReservations != null) {
                        Optional<GlsHostid> previousHostId = getSecondaryHostId(previousClient);
                        Optional<GlsHostid> newHostId = getSecondaryHostId(newClient);
                        // When the previous client's secondary host id is missing on the new
                        // client or differs from it, that host's reservations are added so they
                        // can be adjusted for the deducted counts.
                        if (previousHostId.isPresent()
                                && (!newHostId.isPresent() || !previousHostId.get().equals(newHostId.get()))) {
                            existingReservations.addAll(
                                    reservationProcessingService.findReservations(serverInstance, null, List.of(previousHostId.get())));
                        }
                    }
                    slice.setNormalRet(normal);
                }

                sliceToReturnToLicensingContext.add(slice);
                // The usage count is built from all three returns; for a metered feature it is the
                // negated total. Example: 3 returned gives a usage of -3.
                long countToReturn = overdraftToReturn + normal
                        + (Long) outcome.getOrDefault(overdraftKey, 0L);
                long countToRetain = processReturnParams.getRequestParameter().getCountToRetain();
                if (slice.getFeature().isMetered()) {
                    countToRetain = Math.negateExact(countToReturn);
                }

                // A usage is written for any non-zero retained count, and for non-metered features
                // even at zero unless the server acts as the failover backup.
                if (countToRetain != 0 || (!slice.getFeature().isMetered()
                        && serverInstance.getFailOverRole() != SharedConstants.FailOverRole.BACKUP)) {
                    GlsUsageEntity defaultUsage = createDefaultUsage(
                            processReturnParams.getClient(), slice, countToRetain,
                            processReturnParams.getExpiryCalculator(), processReturnParams.getUpdateTime());

                    applyReservedCount(defaultUsage, reservedCounts);

                    usagesToBePersisted.add(defaultUsage);
                }

                if (null != existingReservations && !existingReservations.isEmpty()) {
                    existingReservations = reservationProcessingService.adjustReservations(
                            Math.negateExact(reservedCountToDeduct), glsFeatureSlice, existingReservations);
                    // Reservations are saved here only inside a live Spring request context and
                    // outside preview; otherwise the adjusted list is only carried on in the
                    // context.
                    if (RequestContextHolder.getRequestAttributes() != null && !requestBean.get().isPreview()) {
                        reservationService.updateReservations(existingReservations);
                    }
                }
            }
            markUpdatedSlices(sliceToReturnToLicensingContext, slicesToBePersisted);
            processReturnParams.setReservations(existingReservations);

        } else {
            return;
        }
    }

    /**
     * Returns the second host id from the client's collected host ids; with fewer than two entries
     * it returns empty. Parsing errors propagate as FlxException.
     */
    private Optional<GlsHostid> getSecondaryHostId(GlsClient client) throws FlxException {
        List<HostId> hostIds = HostIdUrlCodec.parseHostIds(client.getCollectedHostIds());

        if (!hostIds.isEmpty() && hostIds.size() > 1) {
            HostId secondaryHostId = hostIds.get(1);
            return Optional.of(new GlsHostIdImplementation(secondaryHostId.getValue(),
                    secondaryHostId.getType()));
        }
        return Optional.empty();
    }

    /**
     * Follows an orphaned slice to the slice it returns to. On the orphan's memento it records a
     * return of min(used, remaining) in the first two positions, and puts the orphan in the
     * persist list in place of any copy with the same id. A target that is also orphaned is
     * followed again. The remaining count is not reduced here. An orphan with no return id, or
     * whose target is missing, is returned as it is.
     */
    private GlsFeatureSliceEntity resolveOrphaned(List<GlsFeatureSliceEntity> slicesToBePersisted,
            AtomicLong remainingCounts, GlsFeatureSliceEntity glsFeatureSlice) {
        GlsFeatureSliceEntity slice = glsFeatureSlice;
        if (glsFeatureSlice.isOrphaned()) {
            Optional<GlsFeatureSliceEntity> defaultSlice = null;
            if (glsFeatureSlice.getReturnSliceId() != null) {
                defaultSlice = featureSliceRepository.findById(glsFeatureSlice.getReturnSliceId());
            } else {
                defaultSlice = Optional.empty();
            }
            slice = defaultSlice.orElse(glsFeatureSlice);
            if (defaultSlice.isPresent()) {
                long used = glsFeatureSlice.getMemento() != null ? glsFeatureSlice.getMemento().getUsed()
                        : glsFeatureSlice.getUsed();
                long toReturn = Math.min(used, remainingCounts.get());
                glsFeatureSlice.setMemento(-toReturn, -toReturn, 0, 0);

                replaceSlice(slicesToBePersisted, glsFeatureSlice);
                slice = defaultSlice.get();
                if (slice.isOrphaned()) {
                    slice = resolveOrphaned(slicesToBePersisted, remainingCounts, slice);
                }
            }
        }
        return slice;
    }

    /**
     * Takes counts from the entry's slices. The list named usagesToPersist receives slice
     * entities, not usages. A slice-specific entry with exactly one slice id gets only a usage for
     * its retained count. Otherwise a first pass takes normal counts per slice, reservation-aware
     * when the model says so. A second pass tops up from default-partition overdraft while counts
     * remain. Results gather by slice id and are copied into the output lists at the end.
     */
    private void allocateRequest(FeatureEntry requestParameter, AtomicLong remCountToAllocate,
            GlsClient newClient, List<GlsUsageEntity> usages, List<GlsFeatureSliceEntity> usagesToPersist,
            LicenseExpiryCalculator expiryCalculator, List<GlsFeatureSliceEntity> existingSlices,
            ModelResult modelResult, List<GlsReservationEntry> reservations,
            FeatureAllocation fAlloc, GlsClient previousClient) {

        Map<FeatureKey, Long> reservedCounts = new HashMap<>();
        List<? extends GlsFeatureSlice> slices = requestParameter.getSlices();
        boolean servingReservedCounts = requestParameter.isServingReservedOnEmptyRequest();
        Map<Long, Map<Object, Object>> outcomeHolder = new HashMap<>(slices.size());
        List<GlsUsageEntity> listOfUsage = new ArrayList<>();

        boolean isIncrementalReservation = modelResult.isIncrementalReservation();
        long reservedCount = 0;
        long remRequestedReservedCount = 0;
        long requestedCount = 0;
        long requestedSeconaryCount = 0;
        if (requestParameter.isSliceSpecific()) {
            // Only an entry naming exactly one slice id records anything; any other slice-specific
            // entry returns with empty outputs.
            if (requestParameter.getSliceIds().size() == 1) {
                Optional<Long> first = requestParameter.getSliceIds().stream().findFirst();
                if (first.isPresent()) {
                    Map<Object, Object> sliceToWriteInOutComeMap = new HashMap<>();
                    Optional<? extends GlsFeatureSlice> requestedSlice = slices.stream()
                            .filter(p -> Objects.equals(p.getId(), first.get())).findFirst();
                    GlsFeatureSliceEntity responsibleSlice = null;
                    if (requestedSlice.isPresent()) {
                        // A copy of the slice already in the shared list is preferred, so its
                        // pending memento is the one that gets changed.
                        responsibleSlice = findSliceById(existingSlices,
                                requestedSlice.get().getId()).orElse((GlsFeatureSliceEntity) requestedSlice.get());
                    } else {
                        Optional<GlsFeatureSliceEntity> optionalSlice = featureSliceRepository.findById(first.get());
                        if (optionalSlice.isPresent()) {
                            logger.debug(messages[12] + optionalSlice.get());
                            responsibleSlice = optionalSlice.get();
                        }
                    }
                    GlsUsageEntity usage = createUsage(newClient, responsibleSlice, requestParameter.getCountToRetain(),
                            expiryCalculator, requestBean.get().getTimestamp(), previousClient,
                            requestParameter.isSecondaryExpiryCheckRequired());
                    usage.setRequestedUsedCount(requestParameter.getRequestedUsedCount());
                    sliceToWriteInOutComeMap.put(clientKey, usage);
                    listOfUsage.add(usage);
                    outcomeHolder.put(responsibleSlice.getId(), sliceToWriteInOutComeMap);
                }
            }
            addUsagesAndSlicesToList(outcomeHolder, usages, usagesToPersist);
            return;

        }
        for (GlsFeatureSlice glsFeatureSlice : slices) {

            GlsFeatureSliceEntity slice = findSliceById(existingSlices,
                    glsFeatureSlice.getId()).orElse((GlsFeatureSliceEntity) glsFeatureSlice);
            // With incremental reservations, three counts are read from the map returned by
            // getReservationCounts for this feature and the request's host id; the reserved count
            // is stored only for default-partition slices.
            if (isIncrementalReservation) {
                GlsHostid glsHostid = requestBean.get().findHostId().orElse(null);
                Map<String, Long> reservationMap = reservationProcessingService.getReservationCounts(
                        requestBean.get().getReservationScope(),
                        glsHostid, glsFeatureSlice.getFeatureName(), glsFeatureSlice.getFeatureVersion(),
                        reservations);
                reservedCount = reservationMap.get(messages[3]);
                remRequestedReservedCount = reservationMap.get(messages[30]);
                requestedCount = reservationMap.get(messages[6]);
                reservedCounts = recordReservedCount(reservedCounts, slice, reservedCount);
            } else {
                reservedCounts = recordRequestedCounts(reservedCounts, slice);
            }

            Map<Object, Object> sliceToWriteInOutComeMap = new HashMap<>();

            if (remCountToAllocate.get() > 0) {
                long normalAcquire = 0;

                if (isIncrementalReservation) {

                    normalAcquire = computeAvailableCounts(slice, reservedCount, remCountToAllocate, servingReservedCounts);
                    // Secondary use is all of the requested count once the reserved count is
                    // covered, or the part above the remaining requested reserved count when the
                    // taken count falls between that and that plus the requested count. Example:
                    // remaining reserved 2, requested 5, taken 4, reserved 6 gives 2. If neither
                    // holds, the value from the previous slice is kept.
                    if (normalAcquire >= reservedCount) {
                        requestedSeconaryCount = requestedCount;
                    } else if ((normalAcquire > remRequestedReservedCount)
                            && (normalAcquire < remRequestedReservedCount + requestedCount)) {
                        requestedSeconaryCount = normalAcquire - remRequestedReservedCount;
                    }
                } else {
                    normalAcquire = computeNormalAcquire(slice, remCountToAllocate, fAlloc);
                }
                sliceToWriteInOutComeMap.put(entityKey, slice);
                if (normalAcquire > 0) {
                    // Reservations are adjusted by the smaller of the taken count and the reserved
                    // count; a slice that is the only one in the list records the whole reserved
                    // count on its usage instead.
                    long serverReservedCounts = Long.min(normalAcquire, reservedCount);
                    slice.setMemento(0, normalAcquire,
                            reservedCount == 0 ? 0 : serverReservedCounts, 0);

                    slice.setNormalAcq(normalAcquire);

                    GlsUsageEntity usage = createUsage(newClient, slice, normalAcquire, expiryCalculator,
                            requestBean.get().getTimestamp(), previousClient,
                            requestParameter.isSecondaryExpiryCheckRequired());

                    usage.setRequestedUsedCount(normalAcquire);
                    if (isIncrementalReservation) {
                        if (serverReservedCounts != 0) {
                            reservations = reservationProcessingService.adjustReservations(serverReservedCounts,
                                    glsFeatureSlice, reservations);
                        }
                        usage.setReservedCount(slices.size() == 1 ? reservedCount : serverReservedCounts);
                        usage.setSecondaryUsed(requestedSeconaryCount);
                    }
                    sliceToWriteInOutComeMap.put(clientKey, usage);
                    listOfUsage.add(usage);
                    // Long.MAX_VALUE marks an unlimited slice or count and is never subtracted, so
                    // allocateSlices sees it as fully served.
                    if (remCountToAllocate.get() != Long.MAX_VALUE && normalAcquire != Long.MAX_VALUE) {
                        remCountToAllocate.addAndGet(-normalAcquire);
                    }
                }
            }
            outcomeHolder.put(glsFeatureSlice.getId(), sliceToWriteInOutComeMap);

        }
        if (!isIncrementalReservation) {
            for (GlsUsageEntity usage : listOfUsage) {
                applyReservedCount(usage, reservedCounts);
            }
        }
        long remainingCounts = remCountToAllocate.get();
        // The overdraft pass runs only when some count is still unserved and at least one slice
        // was recorded.
        if (outcomeHolder.isEmpty() || remainingCounts <= 0) {
            addUsagesAndSlicesToList(outcomeHolder, usages, usagesToPersist);
            return;
        }

        for (GlsFeatureSlice glsFeatureSlice : slices) {
            Map<Object, Object> outcome = outcomeHolder.get(glsFeatureSlice.getId());
            if (outcome != null) {
                GlsFeatureSliceEntity slice = (GlsFeatureSliceEntity) outcome.get(entityKey);
                // Only slices given an entity entry in the first pass, which happens only while
                // counts remained, and only those in the default partition can add overdraft.
                if ((slice != null) && slice.isInDefaultPartition()) {
                    long localFlexibleOverdraftCount = computeOverdraftAvailable(slice, remCountToAllocate.get());
                    if (localFlexibleOverdraftCount > 0) {
                        slice.setMemento(0, localFlexibleOverdraftCount, 0, localFlexibleOverdraftCount);
                        slice.getMemento().setDelta(0);
                        slice.setOverdraftAcq(localFlexibleOverdraftCount);
                        GlsUsageEntity previousUsage = (GlsUsageEntity) outcome.get(clientKey);
                        if (previousUsage == null) {
                            previousUsage = createUsage(newClient, slice,
                                    localFlexibleOverdraftCount, expiryCalculator,
                                    requestBean.get().getTimestamp(), previousClient,
                                    requestParameter.isSecondaryExpiryCheckRequired());
                            previousUsage.setRequestedUsedCount(localFlexibleOverdraftCount);
                            applyReservedCount(previousUsage, reservedCounts);
                            outcome.put(clientKey, previousUsage);
                        } else if (localFlexibleOverdraftCount != Long.MAX_VALUE) {
                            previousUsage.setUseCount(previousUsage.getUseCount() + localFlexibleOverdraftCount);
                            previousUsage.setRequestedUsedCount(previousUsage.getRequestedUsedCount() + localFlexibleOverdraftCount);
                        } else {
                            previousUsage.setUseCount(Long.MAX_VALUE);
                            previousUsage.setRequestedUsedCount(Long.MAX_VALUE);
                        }
                        // Stops at the first slice that brings the remaining count to exactly 0.
                        if (remCountToAllocate.addAndGet(-localFlexibleOverdraftCount) == 0) {
                            break;
                        }
                    }
                }
            }
        }
        addUsagesAndSlicesToList(outcomeHolder, usages, usagesToPersist);
    }

    /**
     * Builds a usage for one slice, concurrent by default. Callers pass the request timestamp as
     * previousClientExpiry. Metered features use it as consumed and updated time. A positive
     * non-metered count gets the calculator's expiry, or the previous client's usage expiry for
     * the same feature when duplicate clients are allowed, taking the later of the two when the
     * secondary check applies. Zero or negative counts expire at the timestamp.
     */
    private GlsUsageEntity createUsage(GlsClient newClient, GlsFeatureSlice glsFeature, long acquiredCount,
            LicenseExpiryCalculator expiryCalculator, Timestamp previousClientExpiry,
            GlsClient previousClient, boolean secExpiryCheckRequired) {

        GlsUsageEntity usage = new GlsUsageEntity();
        usage.setUseCount(acquiredCount);
        usage.setUsageKind(GlsUsage.UsageKind.CONCURRENT_USAGE);
        Optional<Timestamp> previousClientHostIdExpiry = null;
        if (previousClient != null && configuration.isAllowDuplicateClientsConfigured(previousClient.getInstance())) {
            previousClientHostIdExpiry = findClientUsage(glsFeature, previousClient)
                    .map(GlsUsage::getExpirationTime);
            // Sets the previous client's expiry on the shared calculator, which adjustClient later
            // reads to keep the client's expiry from moving earlier.
            expiryCalculator.setPreviousClientExpiry(new Timestamp(previousClient.getExpires()));
        } else {
            previousClientHostIdExpiry = Optional.empty();
        }
        previousClientHostIdExpiry = Optional.of(previousClientHostIdExpiry).orElse(null);

        if (glsFeature.getFeature().isMetered()) {
            usage.setUsageKind(GlsUsage.UsageKind.METERED_USAGE);
            // For metered features the computed expiry is not stored on the usage; the call is
            // made only for what it changes in the calculator.
            expiryCalculator.computeExpiry(glsFeature.getFeature().getExpiry(),
                    glsFeature.getFeature().getRenewInterval(),
                    glsFeature.getFeature().isConcurrent(),
                    glsFeature.getFeature().getMeteredUndoInterval(),
                    glsFeature.getFeature().getBorrowInterval());
            usage.setConsumedTime(previousClientExpiry);
            usage.setUpdatedTime(previousClientExpiry);
        }
        else if (acquiredCount > 0) {
            Optional<Timestamp> expiry = expiryCalculator.computeExpiry(glsFeature.getFeature().getExpiry(),
                    glsFeature.getFeature().getRenewInterval(),
                    glsFeature.getFeature().isConcurrent(),
                    glsFeature.getFeature().getMeteredUndoInterval(),
                    glsFeature.getFeature().getBorrowInterval());

            if (expiry.isPresent()) {
                if (previousClientHostIdExpiry.isPresent()) {
                    if (secExpiryCheckRequired) {
                        usage.setExpirationTime(Timestamp.max(expiry.get(), previousClientHostIdExpiry.get()));
                    } else {
                        usage.setExpirationTime(previousClientHostIdExpiry.get());
                    }
                } else {
                    usage.setExpirationTime(expiry.get());
                }
                usage.setRequestedExpirationTime(expiry.get());
            }
        } else {
            usage.setExpirationTime(previousClientExpiry);
        }
        usage.setFeatureSlice(glsFeature);
        usage.setClient(newClient);
        usage.setFeature(glsFeature.getFeature());
        return usage;
    }

    /**
     * Usage for the return path: no previous client is considered and the secondary expiry check
     * is on.
     */
    private GlsUsageEntity createDefaultUsage(GlsClient newClient, GlsFeatureSlice glsFeature, long acquiredCount,
            LicenseExpiryCalculator expiryCalculator, Timestamp previousClientExpiry) {
        return createUsage(newClient, glsFeature, acquiredCount, expiryCalculator, previousClientExpiry, null, true);
    }

    /**
     * Only default-partition slices give back overdraft, capped by the remaining count. Example:
     * remaining 5 with 2 overdraft used returns 2; outside the default partition, or with no
     * overdraft used, it returns 0.
     */
    protected Long computeOverdraftReturn(GlsFeatureSliceEntity glsFeatureSlice, Long remainingCounts) {
        GlsFeatureSliceEntity.SliceMemento memento = glsFeatureSlice.getMemento();
        long overdraftUsed = memento != null ? memento.getOverdraftUsed() : glsFeatureSlice.getOverdraftUsed();
        if (glsFeatureSlice.isInDefaultPartition()) {
            if (overdraftUsed > 0) {
                return Math.min(remainingCounts, overdraftUsed);
            }
        }
        return 0L;
    }

    /**
     * Normal count returned from a slice: the smaller of the remaining count and its used count,
     * from the memento when present. An orphaned slice whose feature is not itself an orphaned
     * feature also frees that count from the feature's default slices. This slice's own memento is
     * left for the caller to update.
     */
    protected Long computeReturnCounts(GlsServerInstance serverInstance,
            GlsFeatureSliceEntity glsFeatureSlice, AtomicLong remainingCounts,
            List<GlsFeatureSliceEntity> slicesToBePersisted) {

        long used = glsFeatureSlice.getMemento() != null
                ? glsFeatureSlice.getMemento().getUsed() : glsFeatureSlice.getUsed();
        long toReturn = Math.min(remainingCounts.get(), used);

        if (glsFeatureSlice.isOrphaned()) {
            if (glsFeatureSlice.getFeature().getFeatureKind() != FeatureKind.ORPHANED_FEATURE) {
                releaseDefaultSlices(serverInstance, glsFeatureSlice.getFeatureName(),
                        glsFeatureSlice.getFeatureVersion(), toReturn, slicesToBePersisted);
            }
        }
        return toReturn;
    }

    /**
     * True when any usage is concurrent and holds a positive count; adjustClient uses this to
     * choose between setting a renew interval and marking the client as returned.
     */
    private boolean hasConcurrentUsage(List<GlsUsageEntity> usages) {
        return usages.stream().anyMatch(p -> p.getUsageKind() == GlsUsage.UsageKind.CONCURRENT_USAGE
                && p.getUseCount() > 0);
    }

    /**
     * Spreads a returned count over the feature's default slices in comparator order. Each slice
     * gives back the smaller of what is left and its stored used count. Example: 5 to return over
     * slices using 3 then 4 gives back 3 and then 2. A copy already in the persist list takes the
     * memento change; otherwise the loaded slice is changed and added to the list.
     */
    private void releaseDefaultSlices(GlsServerInstance serverInstance, String name, String version,
            long remainingCountsToReturn, List<GlsFeatureSliceEntity> slicesToBePersisted) {
        List<GlsFeatureSliceEntity> defaultSlices =
                featureSliceRepository.getDefaultSlicesByNameAndVersion(serverInstance, name, version);

        defaultSlices.sort(new UsedCountComparator());
        for (GlsFeatureSliceEntity defaultSlice : defaultSlices) {
            long used = Math.min(remainingCountsToReturn, defaultSlice.getUsed());
            Optional<GlsFeatureSliceEntity> optional = findSliceById(slicesToBePersisted, defaultSlice.getId());
            if (optional.isPresent()) {
                optional.get().setMemento(0, -used, 0, 0);
            } else {
                defaultSlice.setMemento(0, -used, 0, 0);
                slicesToBePersisted.add(defaultSlice);
            }

            remainingCountsToReturn = remainingCountsToReturn - used;
            if (remainingCountsToReturn == 0) {
                break;
            }
        }
    }

    /**
     * Merges returned slices into the persist list. A tracked copy hands its memento to the
     * returned slice and is removed, and the returned slice is appended. A slice left with zero
     * slice count, zero requested and outside the default partition is marked orphaned.
     */
    protected void markUpdatedSlices(List<GlsFeatureSliceEntity> sliceToReturnToLicensingContext,
            List<GlsFeatureSliceEntity> slicesToBePersisted) {

        for (GlsFeatureSliceEntity slice : sliceToReturnToLicensingContext) {
            Optional<GlsFeatureSliceEntity> optional = findSliceById(slicesToBePersisted, slice.getId());

            if (optional.isPresent()) {
                slice.setMemento(optional.get().getMemento());
                slicesToBePersisted.remove(optional.get());
            }

            GlsFeatureSliceEntity.SliceMemento memento = slice.getMemento();
            if ((memento != null ? memento.getSlice() : slice.getSlice()) == 0
                    && slice.getRequested() == 0
                    && !slice.isInDefaultPartition()) {
                slice.setOrphaned(true);
            }
            slicesToBePersisted.add(slice);
        }
    }

    /**
     * First slice in the list with the given id; a list without it gives empty.
     */
    protected Optional<GlsFeatureSliceEntity> findSliceById(List<GlsFeatureSliceEntity> slices, long sliceToFind) {
        return slices.stream().filter(p -> p.getId().longValue() == sliceToFind).findFirst();
    }

    /**
     * Takes out every entry with the same id and appends the given one, so the list holds exactly
     * one copy of that slice, placed at the end.
     */
    protected void replaceSlice(List<GlsFeatureSliceEntity> slicesToBePersisted,
            GlsFeatureSliceEntity orphaned) {
        slicesToBePersisted.removeIf(p -> Objects.equals(p.getId(), orphaned.getId()));
        slicesToBePersisted.add(orphaned);
    }

    /**
     * First usage the client holds for the same feature id, or empty when it holds none.
     */
    private Optional<GlsUsage> findClientUsage(GlsFeatureSlice feature, GlsClient client) {
        return client.getUsages().stream()
                .filter(u -> u.getFeature().getFeatureId().equals(feature.getFeatureId()))
                .findFirst();
    }

    /**
     * Copies each outcome's usage into the usage list and replaces each outcome's slice in the
     * slice list by id; outcomes without a usage or slice add nothing, and the order follows the
     * HashMap.
     */
    private void addUsagesAndSlicesToList(Map<Long, Map<Object, Object>> outcomeHolder,
            List<GlsUsageEntity> usages, List<GlsFeatureSliceEntity> slices) {

        outcomeHolder.values().forEach(p -> {

            GlsUsageEntity usage = (GlsUsageEntity) p.get(clientKey);
            if (usage != null) {
                usages.add(usage);
            }
            GlsFeatureSliceEntity entity = (GlsFeatureSliceEntity)
                    p.get(entityKey);
            if (entity != null) {
                replaceSlice(slices, entity);
            }
        });
    }
}
