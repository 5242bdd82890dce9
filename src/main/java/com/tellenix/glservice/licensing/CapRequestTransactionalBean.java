/*
 * Gathers and persists the records that one capability request needs inside a single licensing
 * transaction. performTransaction first runs findRequestEntities, which checks the server clock
 * and correlation id, finds the client, reservations and previous usages, and computes results
 * into a TransactionState. It then passes that state to saveTransactionEntities, which writes
 * usages and reservations and builds the served features. completeTransaction unbinds the server
 * and recomputes the same state through the settings-based resolver. Each step reads from the
 * injected request bean and shares its data through the TransactionState fields.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.ClientConflictException;
import com.tellenix.glservice.AnchorManager;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.dbbinding.DbBindingInfoService;
import com.tellenix.glservice.exceptions.ClientException;
import com.tellenix.glservice.interfaces.ReservationProcessingService;
import com.tellenix.glservice.interfaces.configuration.LicensingConfiguration;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.request.CapRequestContext;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.ServedFeature;

import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * All request data comes from the injected GlsRequest, so each method's results depend on what
 * that bean has bound at the time of the call.
 */
public class CapRequestTransactionalBean implements TransactionService {

    private static final FormatLogger logger = FormatLogger.getLogger(CapRequestTransactionalBean.class);

    private DbService dbService = null;

    /**
     * Supplies the server instance, client lookup, usages, settings and feature requests used by
     * every transaction step.
     */
    private GlsRequest requestBean = null;

    private LicensingConfiguration configuration = null;

    /**
     * Optional dependency that may stay null; it is handed to AnchorSynchronizer on each save.
     */
    private AnchorManager anchorMgr = null;

    /**
     * Turns request usages directly into availability results and builds the final served-feature
     * list.
     */
    private FeatureUsageProvider licenseRequestProcessingService = null;

    /**
     * Computes usages from previous usage records, settings and reservations; used when a
     * recompute or duplicate clients apply.
     */
    private ServedFeatureResolver licenseRequestProcessingServiceOldStyle = null;

    private LicensingOperations processFeatureRequestParameterHelper = null;

    private ReservationProcessingService reservationProcessingService = null;

    private ReservationService reservationService = null;

    /**
     * Optional; when null, findRequestEntities skips the server-time check entirely.
     */
    private DbBindingInfoService bindingInfoService = null;

    @Autowired
    public void setDbService(DbService dbService) { this.dbService = dbService;}

    @Autowired
    public void setRService(ReservationService rService) { this.reservationService = rService; }

    @Autowired
    public void setRequestBean(GlsRequest requestBean) { this.requestBean = requestBean;}

    @Autowired
    public void setLicenseRequestProcessingService(
            FeatureUsageProvider licenseRequestProcessingService) {
        this.licenseRequestProcessingService = licenseRequestProcessingService;
    }

    @Autowired
    public void setLicenseRequestProcessingServiceOldStyle(
            ServedFeatureResolver licenseRequestProcessingServiceOldStyle) {
        this.licenseRequestProcessingServiceOldStyle = licenseRequestProcessingServiceOldStyle;
    }

    @Autowired(required = false)
    public void setAnchorMgr(AnchorManager anchorMgr) {
        this.anchorMgr = anchorMgr;
    }

    @Autowired
    @Qualifier("reqparamhelper")
    public void setProcessFeatureRequestParameterHelper(LicensingOperations processFeatureRequestParameterHelper) {
        this.processFeatureRequestParameterHelper = processFeatureRequestParameterHelper;
    }

    @Autowired
    public void setConfiguration(LicensingConfiguration configuration) { this.configuration = configuration; }

    @Autowired
    public void setReservationProcessingService(ReservationProcessingService reservationProcessingService) {
        this.reservationProcessingService = reservationProcessingService;
    }

    @Autowired(required = false)
    public void setBindingInfoService(DbBindingInfoService bindingInfoService) { this.bindingInfoService = bindingInfoService;}

    /**
     * Returns an empty list when there is no client or the client's concurrent licenses were
     * returned. Otherwise it maps every usage on the request through UsageInfoFactory.
     */
    private List<MinimalUsageInfo> oldUsages(GlsClient client) {
        List<MinimalUsageInfo> usageInfos;

        boolean skip = client == null;
        // The short-circuit keeps getConcurrentReturned from being called on a null client.
        skip = skip || client.getConcurrentReturned();

        if (skip) {
            usageInfos = Collections.emptyList();
            logger.trace(messages[0], usageInfos);
            return usageInfos;
        }

        usageInfos = requestBean.getUsages().stream()
                .map(u -> UsageInfoFactory.create(u, requestBean))
                .collect(Collectors.toList());

        logger.trace(messages[0], usageInfos);
        return usageInfos;
    }

    @Override
    @LicensingTransaction(timeout = 300)
    public List<ServedFeature> performTransaction(LicensingOutcome outcome) throws FlxException {
        // An empty Optional means the request was refused or already marked handled, so nothing is
        // saved and no features are served.
        Optional<TransactionState> entities = findRequestEntities(outcome);
        if (!entities.isPresent()) {
            return Collections.emptyList();
        }
        return saveTransactionEntities(entities.get());
    }

    @Override
    public Optional<TransactionState> findRequestEntities(LicensingOutcome outcome) throws FlxException {
        final GlsServerInstance gsiCurrent = this.requestBean.getServerInstance();

        // Epoch milliseconds, compared below against the last stored server time.
        final long now = Instant.now().toEpochMilli();
        long currentAnchorTimeTs = 0;
        if (bindingInfoService != null) {
            currentAnchorTimeTs = bindingInfoService.getLastServerTime();
        }

        // The clock check applies only when a binding service exists and the configured update
        // interval is positive.
        final boolean times = bindingInfoService != null
                && configuration.getLastServerTimeUpdateInterval(gsiCurrent) > 0;

        final boolean allowDups = configuration.isAllowDuplicateClientsConfigured(gsiCurrent);

        // Refuses a clock that ran backwards. For example, if the last server time is 1000 ms and
        // now is 900 ms, an empty result is returned before any state is built.
        if (times && now < currentAnchorTimeTs) {
            logger.debug(messages[9] + Instant.ofEpochMilli(currentAnchorTimeTs)
                    + messages[10] + Instant.ofEpochMilli(now));
            logger.error(messages[1]);
            return Optional.empty();
        }

        TransactionState state = new TransactionState(this, outcome);

        CapRequestContext capContext = requestBean.getRequestContext();
        // Throws before any entity is looked up, so a reused correlation id never reaches the
        // saving step.
        validateCorrelationId(gsiCurrent, capContext);

        // The session computes expiry from the request timestamp, the lifetime count and the
        // expiration units in the request context.
        state.session = new LicenseExpiryCalculator(configuration,requestBean.getTimestamp().toDate(), requestBean.getServerInstance(),
                capContext.getLifetimeCount(), capContext.getExpirationUnits());

        this.requestBean.setAllowDuplicateClients(allowDups);
        state.settings = requestBean.getSettings();

        // In this mode, duplicate clients must be allowed; otherwise every feature request is
        // marked rejected. When they are allowed, matching reservations are loaded for the save
        // step.
        if (state.settings.getMode().equalsIgnoreCase(
                messages[5])) {

            if (!allowDups) {
                outcome.markRejected(requestBean.getFeatureRequests());

                return Optional.empty();
            }
            state.reservations = reservationProcessingService.findReservations(requestBean.getServerInstance(), requestBean.getFeatureRequests(),
                    requestBean.getHostIds());
        }

        state.client = requestBean.findClient().orElse(null);
        state.usageInfos = oldUsages(state.client);

        // Without a recompute and without previous usages there is nothing to compute, so the
        // features are marked handled and no save follows.
        boolean noUsages = !state.settings.isRecomputeRequired() && state.usageInfos.isEmpty();
        if(noUsages) {
            outcome.markHandled(requestBean.getFeatureRequests());
            return Optional.empty();
        }

        // Once the return above has passed, this reduces to "no recompute and duplicates not
        // allowed". For example, recompute false with allowDups false takes the direct path, and
        // allowDups true takes the resolver path.
        boolean fullRequest = !(state.settings.isRecomputeRequired()
                                || state.usageInfos.isEmpty() || allowDups);
        if (fullRequest) {
            state.results = licenseRequestProcessingService.toLicenseAvailability(requestBean.getUsages());
            outcome.markHandled(requestBean.getFeatureRequests());
        } else {
            // Orders usages by their partition's position in the settings list. A partition
            // missing from the list gets index -1 and sorts first, and List.sort keeps equal
            // entries in their original order.
            Comparator<MinimalUsageInfo> comparator = Comparator
                    .comparingInt(u -> state.settings.getPartitionNames().indexOf(u.getFslice_partition_name()));
            state.usageInfos.sort(comparator);

            // An empty Optional leaves results null, which makes saveTransactionEntities skip
            // request processing.
            state.results = licenseRequestProcessingServiceOldStyle
                    .computeFeatureUsages(gsiCurrent, state.usageInfos, state.settings, outcome,
                            state.featureCounts, state.reservations).orElse(null);
            logger.trace(messages[3], state.results);
        }

        state.secondaryClient = requestBean.createNewRequestClient();

        return Optional.of(state);
    }

    @Override
    public List<ServedFeature> saveTransactionEntities(TransactionState entities) throws FlxException {
        // Failures of the anchor increment are only logged
        AnchorSynchronizer.incrementAnchorOnCommit(anchorMgr, e -> {
            logger.fmtError(messages[4], ExceptionUtil.toString(e));
        });

        GlsRequestMapping mapping = requestBean.getRequestMapping();
        // If the request mapping already points to a different latest client for this host, saving
        // would conflict, so the conflict exception is thrown with the mapping's host id.
        if (mapping != null && entities.client != null
                && mapping.getLatestClient() != null
                && !entities.client.getId().equals(mapping.getLatestClient().getId())) {
            logger.warn(messages[2]
                    + entities.client.getId() + messages[6] + mapping.getLatestClient().getId());
            throw new ClientConflictException(mapping.getHostid());
        }

        // processRequest fills the shared slices and usages, and capRequestSave then replaces the
        // usages with what it stores.
        if (entities.results != null) {
            processFeatureRequestParameterHelper
                    .processRequest(entities.results, entities.secondaryClient, entities.client, entities.outcome,
                            entities.featureSlices, entities.usages, entities.session, entities.settings,
                            entities.reservations);

            entities.usages = processFeatureRequestParameterHelper
                    .capRequestSave(requestBean.getRequestContext(), entities.session,
                            entities.featureSlices, entities.usages, entities.secondaryClient);

        }

        if (entities.reservations != null && !entities.reservations.isEmpty()) {
            // In batch mode all reservations are updated in one call; otherwise each entry is
            // saved on its own.
            if (requestBean.isBatchReservationSave()) {
                reservationService.updateReservations(entities.reservations);
            } else {
                for (GlsReservationEntry rr : entities.reservations) {
                    reservationService.saveReservationEntry(rr);
                }
            }
        }

        // Built after the saves so that it reflects the usages returned by capRequestSave.
        List<ServedFeature> resultList = licenseRequestProcessingService.findServedFeatures(entities.outcome,
                entities.usages, entities.featureCounts);

        // Runs last, once the served features have been built from the entities.
        processFeatureRequestParameterHelper.detachPreviewEntities(entities);

        return resultList;
    }

    @Override
    public void completeTransaction(TransactionState entities) throws FlxException {
        // The server instance is captured before bindServer(null), so the recomputation below uses
        // the instance that was bound.
        GlsServerInstance gsiCurrent = requestBean.getServerInstance();
        requestBean.bindServer(null);

        entities.client =  requestBean.findClient().orElse(null);
        // Clears the previous pass's slices, usages and served features so that the recomputation
        // starts empty.
        entities.featureSlices.clear();
        entities.usages.clear();
        entities.outcome.getServedFeatures().clear();

        // Reservations are reloaded only in this mode; in every other mode an empty list replaces
        // any earlier ones.
        if (entities.settings.getMode().equalsIgnoreCase(
                messages[8])) {
            entities.reservations = reservationProcessingService.findReservations(requestBean.getServerInstance(), requestBean.getFeatureRequests(),
                    requestBean.getHostIds());
        } else {
            entities.reservations = Collections.emptyList();
        }

        entities.secondaryClient = requestBean.createNewRequestClient();

        entities.usageInfos = oldUsages(entities.client);

        // Always uses the settings-based resolver, whatever path findRequestEntities took.
        entities.results = licenseRequestProcessingServiceOldStyle
                .computeFeatureUsages(gsiCurrent, entities.usageInfos, entities.settings, entities.outcome,
                        entities.featureCounts, entities.reservations).orElse(null);
    }

    /**
     * Does nothing when the request carries no id or an override is configured. Otherwise an id
     * already recorded for this server instance causes a ClientException.
     */
    private void validateCorrelationId(GlsServerInstance gsiCurrent, CapRequestContext capContext) throws FlxException {
        if (capContext.getRequestId() == null) return;

        if (configuration.isOverrideCorrelationIdConfigured(gsiCurrent)) return;

        if (dbService.isCorrelationIdUsed(gsiCurrent, capContext.getRequestId())) {
            throw new ClientException(messages[7]);
        }
    }

    /**
     * Text table read by index for log and exception messages throughout the class.
     */
    private static final String[] messages;

    static {
        // Fills an eleven-slot table: the second run starts at the index where the first run
        // stopped.
        String[] decoded = new String[11];
        int count = decodeEntries("", '\r', 81, decoded, 0);
        decodeEntries("", '\u0012', 89, decoded, count);
        messages = decoded;
    }

    // Decodes length-prefixed, XOR-masked entries into the target table and returns the next free index
    private static int decodeEntries(String data, int firstLength, int seed, String[] target, int index) {
        // The first entry's length comes from the parameter; each later entry's length is read
        // from the character that precedes it.
        int length = firstLength;
        int position = 0;
        if (data.isEmpty()) return index;
        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // Each character is XORed with the seed combined with a position-dependent mask,
                // so equal characters in different positions decode differently.
                chars[j] = (char) (chars[j] ^ (seed ^ maskAt(j)));
            }
            // Entries are stored through intern, so equal decoded texts share one String instance.
            target[index++] = new String(chars).intern();
            position += length;
            // Stops at the end of the data and returns the next free slot for a following call.
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position);
            position++;
        }
    }

    /**
     * Cycles through seven fixed values by position modulo 7, so the mask pattern repeats every
     * seven characters.
     */
    private static int maskAt(int position) {
        switch (position % 7) {
            case 0:
                return 76;
            case 1:
                return 103;
            case 2:
                return 36;
            case 3:
                return 71;
            case 4:
                return 54;
            case 5:
                return 73;
            default:
                return 15;
        }
    }

}
