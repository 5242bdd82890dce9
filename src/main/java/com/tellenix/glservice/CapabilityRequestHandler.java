/*
 * Dispatches each request by message type. A capability request either runs straight through the
 * inherited transaction step, or, when the instance is configured for sync and back-office
 * transactions are present, is first reconciled with a stored back-office response, possibly
 * forwarded to the LFS URL, and then merged with the back-office capabilities. Sync requests go to
 * an optional generator, only while a profile named in the string table is active. ResponseInfo
 * carries the request, the stored back-office record, the back-office capabilities and the status
 * list from step to step. A per-instance deadline map blocks forwarding for a while after certain
 * forward failures.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.BackOfficeResponseTransactions;
import com.tellenix.glservice.endpoints.EndpointActions;
import com.tellenix.glservice.exceptions.OptimisticLockRefreshException;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.exceptions.ServerRegistrationException;
import com.tellenix.glservice.exceptions.LfsForwardException;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.conversions.ClientConversionBean;
import com.tellenix.glservice.interfaces.outgoing.BinaryRequestSender;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.sync.SyncResponseGenerator;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogContext;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.DateUtil;
import com.tellenix.lm.binary.ErrorRecord;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.MessageRecord;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.StatusList;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * The CapabilityRequestHandler class handles capability and
 * synchronization requests of registered server instances.
 */
public class CapabilityRequestHandler extends AbstractCapabilityEndpoint implements EndpointActions {
    private static final FormatLogger logger = FormatLogger.getLogger(CapabilityRequestHandler.class);

    /**
     * Length of the window in which forwarding is refused after a qualifying failure: 300000 ms,
     * which is five minutes.
     */
    private static final long refreshWindowMillis = 300000;

    // values mixed into the key while unpacking the string table
    private static final int[] keyMask = { 89, 113, 79, 35, 63, 64, 65 };

    /**
     * Holds the log and message texts used throughout the class; indices 0 to 28 are read below,
     * so the size must cover every index used.
     */
    private static final String[] strings = new String[29];

    static {
        // The index returned by the first call is passed to the second, so the second block fills
        // entries after the first block's entries instead of overwriting them.
        int next = unpackStrings("", 'B', 12, 0);
        unpackStrings("", '\u0017', 22, next);
    }

    @Autowired
    private ServerConfiguration serviceConfig;

    @Autowired
    ClientConversionBean clientConversion;

    @Autowired(required=false)
    private BackOfficeResponseTransactions boTransactions;

    @Autowired
    private BinaryRequestSender sender;

    @Autowired
    private ServerInstanceHostId serverHostids;

    @Autowired(required=false)
    private SyncResponseGenerator syncRespGenerator;

    @Autowired
    private Environment environment;

    /**
     * Injected through the setter below rather than by field injection; used only to bump the
     * forward and no-forward counters.
     */
    private Metrics metricsUtil;

    /**
     * Maps a server instance id to the epoch-millisecond time until which forwarding is refused.
     * Entries are added by startRefreshWindow and removed lazily by isRefreshPending once expired.
     * The map is concurrent so request threads can read and update deadlines without extra
     * locking.
     */
    private final ConcurrentHashMap<String,Long> refreshDeadlines = new ConcurrentHashMap<String,Long>();

    /**
     * Rebuilds entries of the string table from a packed form in which each
     * entry is preceded by its length (the first length is passed in) and
     * its characters are XOR-scrambled.
     * @return the index of the next free table entry
     */
    private static int unpackStrings(String packed, int firstLength, int key, int index) {
        // The first entry's length comes from the caller; every later length is read from the
        // character just after the previous entry.
        int length = firstLength;
        int pos = 0;
        // An empty packed string yields no lengths to read, so the rest of the table from index
        // onward is filled and index is returned unchanged, leaving the next call to start at the
        // same slot.
        if (packed.isEmpty()) { java.util.Arrays.fill(strings, index, strings.length, ""); return index; }
        while (true) {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // Each character is XORed with the call's key combined with one of the seven mask
                // values, chosen by the character's position in its entry, so the mask restarts at
                // the start of every entry.
                chars[k] = (char) (chars[k] ^ (key ^ keyMask[k % 7]));
            }
            // Interning lets later equals checks against these texts, such as the exception keys
            // in forwardToLfs, share one instance per distinct text.
            strings[index++] = new String(chars).intern();
            pos += length;
            // The loop ends only when an entry ends exactly at or past the end of the packed text;
            // a length character that runs past the end makes substring throw during class
            // loading.
            if (pos >= packed.length()) {
                return index;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    @Autowired
    public void setMetricsUtil(Metrics metricsUtil) {
        this.metricsUtil = metricsUtil;
    }

    private boolean isRefreshPending(GlsServerInstance instance) {
        // A missing entry reads as 0, which the check below treats the same as no window.
        long deadline = refreshDeadlines.getOrDefault(instance.getServerInstanceId(), 0L);
        if (deadline > 0) {
            // Example: a window started at time T holds until T+300000; a request at T+120000 is
            // refused here, while one at T+300001 logs, removes the entry and proceeds.
            if (deadline > System.currentTimeMillis()) {
                logger.fmtInfo(strings[6], new Object[] { instance.getServerInstanceId() });
                return true;
            }
            logger.fmtInfo(strings[7], new Object[] { instance.getServerInstanceId() });
            refreshDeadlines.remove(instance.getServerInstanceId());
        }
        return false;
    }

    private void startRefreshWindow(GlsServerInstance instance) {
        logger.fmtInfo(strings[20], new Object[] { instance.getServerInstanceId() });
        // A later failure simply overwrites the deadline, so each qualifying failure restarts the
        // full five-minute window.
        refreshDeadlines.put(instance.getServerInstanceId(), System.currentTimeMillis() + refreshWindowMillis);
    }

    /**
     * Handles a capability or synchronization request.
     * @param instance the server instance for the request
     * @param request the servlet request if it is an HTTP request
     * @param response the servlet response if applicable
     * @return the response message
     * @throws FlxException if there is an internal error
     */
    @Override
    public MessageRecord execute(GlsServerInstance instance, HttpServletRequest request,
            HttpServletResponse response) throws FlxException, IOException {

        // requestBean is inherited from the parent endpoint and reads the message type from the
        // servlet request.
        SharedConstants.PropMessageType requestType = requestBean.getMessageType(request);

        // request type determines how to handle and respond
        if ( requestType == SharedConstants.PropMessageType.CAPABILITY_REQUEST ) { 
            return handleCapabilityRequest(instance, request, response);
        }
        // A sync request is handled only if three things hold: the named profile text is
        // non-blank, that profile is active in the Spring environment, and the optional generator
        // bean was injected. Otherwise it falls through to the invalid-type error below.
        if ( ( requestType == SharedConstants.PropMessageType.SYNC_REQUEST ) &&
             (org.springframework.util.StringUtils.hasText(strings[19]) && environment.acceptsProfiles(Profiles.of(strings[19]))) &&
                ( syncRespGenerator != null ) ) {
            try {
                // The request-id header is optional; when it is absent the log context call is
                // skipped, but the paired call in finally still runs.
                final String requestId = request.getHeader(strings[2]);
                if ( requestId != null ) {
                    LogContext.c(requestId);
                }
                return handleSyncRequest(instance, requestBean.getPropertyMap(request));
            }
            finally {
                LogContext.i();
            }
        }

        // Reached for any message type other than capability, and for sync requests whose
        // conditions above are not met; the type is passed as a message argument.
        throw new ApiException(SharedConstants.ErrorCode.SERVER_REQUEST_TYPE_INVALID, strings[17],
                new Object[] { requestType });
    }

    private MessageRecord handleCapabilityRequest(GlsServerInstance instance,
            HttpServletRequest request, HttpServletResponse response) throws FlxException, IOException {
        ResponseInfo info = createResponseInfo(request, instance, false);

        // Decides between a plain local transaction and the back-office path; the same check is
        // repeated after forwarding.
        boolean isReplicationRequest = serviceConfig.isFneSyncConfigured(info.getInstance());
        LogContext.a(info.getCapabilityRequest(), isReplicationRequest);

        // Without the optional back-office bean the replication path cannot run at all, so such
        // requests take the same local path as non-replicated ones.
        if (boTransactions == null || !isReplicationRequest) {
            runTransaction(info);
            return info.getCapabilityResponse();
        }

        // Must run before isConfirmationPending, because it sets the hostid and may load the
        // stored back-office capabilities that later steps read.
        applyBackOfficeResponse(info);

        // Forwarding happens only when confirmation is pending; either way a counter is
        // incremented so forwarded and skipped requests can be told apart in metrics.
        if (isConfirmationPending(info)) {
            metricsUtil.counter(strings[13], new String[] {}).increment();
            if (logger.isDebugEnabled()) {
                LogFormatter.logCapabilityRequestKind(logger, info.getCapabilityRequest(), strings[9]);
            }
            forwardToLfs(info);
        }
        else {
            metricsUtil.counter(strings[15], new String[] {}).increment();
            if (logger.isDebugEnabled()) {
                LogFormatter.logCapabilityRequestKind(logger, info.getCapabilityRequest(), strings[5]);
            }
        }

        if (serviceConfig.isFneSyncConfigured(info.getInstance()) &&
                !hasExpiredFeatures(info)) {
            throw new ServerRegistrationException(SharedConstants.ErrorCode.SERVER_NOT_REGISTERED,
                    SharedConstants.PropStatusCode.NOT_REGISTERED_ON_SERVER, strings[16]);
        }

        // Runs the local transaction first so that mergeBackOfficeResponse has a capability
        // response to add back-office features and statuses to.
        runTransaction(info);
        mergeBackOfficeResponse(info);

        return info.getCapabilityResponse();
    }

    /**
     * Handles a synchronization request
     * @param instance the server instance for the request
     * @param statusRequest the synchronization request
     * @return the synchronization response
     * @throws FlxException if there is an internal error
     */
    private MessageRecord handleSyncRequest(GlsServerInstance instance, Record.PropertyMap statusRequest)
            throws FlxException, IOException {
        // Only the MAIN fail-over role may answer sync requests; any other role gets an API error.
        if ( SharedConstants.FailOverRole.MAIN != instance.getFailOverRole() ) {
            throw new ApiException(strings[21], new Object[] { strings[23] } );
        }
        logger.info(strings[26] );
        return syncRespGenerator.generate(instance, statusRequest );
    }

    /**
     * Retrieves the back office response for the request if it exists.
     * If the back office response contains a stored response, its
     * capabilities are kept on the response info.
     */
    private void applyBackOfficeResponse(ResponseInfo info)
            throws FlxException {
        // The hostid is set before the lookup because findBackOfficeResponse takes the whole info
        // and may depend on it.
        info.setHostid(clientConversion.toGlsHostid(info.getCapabilityRequest()));

        GlsBackOfficeResponse priorResponse = boTransactions.findBackOfficeResponse(info);

        // No stored record, or a record without a saved response body, leaves the info unchanged,
        // so later steps see no back-office capabilities.
        if (priorResponse == null || priorResponse.getResponse() == null) {
            return;
        }

        CapabilityResponseRecord boResponse = new CapabilityResponseRecord();
        boResponse.parseAll(priorResponse.getResponse());
        // Passing false keeps the stored response's status list off the info, and the boolean
        // result is ignored; an enterprise mismatch just means no capabilities are stored.
        storeBackOfficeCapabilities(info, boResponse.getProperties(0), false);
    }

    /**
     * Returns true when any of these holds: the request names activation ids, the request forces a
     * response, there is no back-office record, or the record still needs confirmation. Only a
     * confirmed record for a plain request skips forwarding.
     */
    private static boolean isConfirmationPending(ResponseInfo info) {
        if (info.getCapabilityRequest().getActivationIds() != null) {
            return true;
        }
        if (info.getCapabilityRequest().isResponseForced()) {
            return true;
        }
        if (info.getBackOfficeResponse() == null ||
                info.getBackOfficeResponse().isConfirmationNeeded()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as one back-office feature has an expiration date in the past; no
     * stored back-office response counts as none expired.
     */
    private static boolean hasExpiredFeatures(ResponseInfo info) {
        CapabilityResponseRecord response = info.getBackOfficeCapabilityResponse();
        if (response != null) {
            for (Feature f : response.getFeatures()) {
                if (DateUtil.isFlexDateExpired(f.getExpirationDate())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean storeBackOfficeCapabilities(ResponseInfo info,
            Record.PropertyMap backOfficeResponse,
            boolean isCurrentCapabilityResponse) {
        CapabilityResponseRecord boResponse =
                new CapabilityResponseRecord(backOfficeResponse);
        String enterpriseId = boResponse.getEnterpriseId();
        // A response without an enterprise id is accepted. One whose id differs from the
        // instance's is rejected, and nothing is stored on the info.
        if (enterpriseId != null &&
                !enterpriseId.equals(info.getInstance().getEnterpriseId())) {
            return false;
        }

        // Only a fresh reply from the LFS supplies a status list, and an empty list never replaces
        // one already on the info.
        if (isCurrentCapabilityResponse) {
            StatusList statList = boResponse.getStatusList();
            if (statList != null && !statList.isEmpty()) {
                info.setStatusList(statList);
            }
        }
        info.setBackOfficeCapabilityResponse(boResponse);
        return true;
    }

    private void discardBackOfficeResponse(ResponseInfo info,
            GlsBackOfficeResponse boTrn) {
        // A null record means nothing was persisted, so the info keeps whatever capabilities it
        // had.
        if (boTrn != null) {
            boTransactions.deleteBackOfficeResponse(boTrn);
            info.setBackOfficeResponse(null);
            info.setBackOfficeCapabilityResponse(null);
        }
    }

    private static void mergeBackOfficeResponse(ResponseInfo info)
            throws FlxException {
        GlsBackOfficeResponse boTransaction = info.getBackOfficeResponse();
        if (boTransaction == null) {
            return;
        }

        StatusList statList = info.getStatusList();
        CapabilityResponseRecord response =
                info.getCapabilityResponse();
        // With no local capability response, any collected back-office statuses are raised as a
        // registration error instead of being lost; with no statuses it returns quietly.
        if (response == null) {
            if (statList != null && statList.size() > 0) {
                throw new ServerRegistrationException(statList);
            }
            return;
        }

        CapabilityResponseRecord boResponse =
                info.getBackOfficeCapabilityResponse();
        if (boResponse != null) {
            for (Feature f : boResponse.getFeatures()) {
                // Only unexpired back-office features are added; expired ones are dropped without
                // any status entry.
                if (!DateUtil.isFlexDateExpired(f.getExpirationDate())) {
                    response.addFeature(f);
                }
            }
        }
        if (statList != null) {
            response.getStatusList().addAll(statList.getAll());
        }

        // The response's confirmation flag mirrors the stored record after any update made during
        // forwarding.
        response.setConfirmationRequestNeeded(
                boTransaction.isConfirmationNeeded());
    }

    private void forwardToLfs(ResponseInfo info) throws FlxException {
        // This check sits outside the try below, so a refusal during an open window is not caught
        // by the handler that starts windows, and so it does not extend the deadline.
        if (isRefreshPending(info.getInstance())) {
            throw new LfsForwardException(strings[10],
                        new Object[] { serviceConfig.getLfsUrl(), strings[12] });
        }
        // Preview and incremental requests are only logged as warnings and are still forwarded.
        if (info.getCapabilityRequest().getRequestOperation() ==
                SharedConstants.RequestOperation.PREVIEW) {
            logger.warn(strings[0]);
        }
        if (info.getCapabilityRequest().isIncremental()) {
            logger.warn(strings[11]);
        }

        GlsBackOfficeResponse backOfficeResponse = info.getBackOfficeResponse();
        try {
            Record.PropertyMap boCapabilities = sender.send(
                    info.getCapabilityRequest(), serviceConfig.getLfsUrl(),
                    serverHostids.getHostIds(info.getInstance()));
                
            // A null reply confirms an existing record: its confirmation flag is cleared and
            // saved. With no record there is nothing to update.
            if (boCapabilities == null) {
                if (backOfficeResponse == null) {
                    return;
                }
                backOfficeResponse.setConfirmationNeeded(false);
                logger.fmtTrace(strings[28],
                        new Object[] { backOfficeResponse });
                try {
                    backOfficeResponse = boTransactions.save(backOfficeResponse);
                }
                catch(OptimisticLockRefreshException ole) {
                    logger.fmtWarn(strings[18],
                            new Object[] { backOfficeResponse.getHostid() });
                    throw ole;
                }
                return;
            }
            else if (boCapabilities.isMessageType(SharedConstants.PropMessageType.ERROR)) {
                ErrorRecord boError = new ErrorRecord(boCapabilities);
                StatusList statList = boError.getStatusList();
                // An error reply without statuses gets a BAD_REQUEST entry carrying its error
                // text, so mergeBackOfficeResponse or the caller always has a status to report.
                if (statList.isEmpty()) {
                    statList.add(SharedConstants.PropStatusCode.BAD_REQUEST,
                            boError.getError());
                }
                info.setStatusList(statList);
                logger.fmtTrace(strings[4],
                        new Object[] { boError.toString(Record.PrintMode.COMPACT),
                                info.getHostid(),
                                info.getInstance().getServerInstanceId() });
                // After an error reply the stored record is deleted, and the info's record and
                // capabilities are cleared.
                discardBackOfficeResponse(info, backOfficeResponse);
                return;
            }
            else if (!boCapabilities.isMessageType(SharedConstants.PropMessageType.CAPABILITY_RESPONSE)) {
                throw new ApiException(strings[22], new Object[] { boCapabilities.getMessageType() });
            }
            // If the reply's enterprise id does not match the instance, the reply is not stored
            // and no record is created or updated.
            boolean bSucceeded = storeBackOfficeCapabilities(info, boCapabilities, true);
            if (!bSucceeded) {
                return;
            }

            try {
                backOfficeResponse =
                        boTransactions.createOrUpdateBackOfficeResponse(backOfficeResponse, info);
            }
            catch(DataIntegrityViolationException dive) {
                logger.fmtDebug(strings[25],
                        new Object[] { backOfficeResponse.getHostid() });
            }
            catch(OptimisticLockRefreshException ole) {
                logger.fmtWarn(strings[24],
                        new Object[] { backOfficeResponse.getHostid() });
                throw ole;
            }
            info.setBackOfficeResponse(backOfficeResponse);
        }
        catch (LfsForwardException lfsEx) {
            String key = lfsEx.getKey();
            // these failures start a retry window for the instance
            if (key.equals(strings[1]) || key.equals(strings[27]) || key.equals(strings[14])) {
                startRefreshWindow(info.getInstance());
            }
            logger.fmtTrace(strings[8],
                    new Object[] {info.getHostid(),
                        info.getInstance().getServerInstanceId()});
            // The record is deleted on any forward failure, so the next request sees no
            // back-office record and isConfirmationPending returns true.
            discardBackOfficeResponse(info, backOfficeResponse);
            throw lfsEx;
        }
        catch(FlxException flex) {
            // Any other FlxException from the steps above is logged with its message and rethrown
            // unchanged.
            logger.debug(strings[3] + flex.getMessage());
            throw flex;
        }
    }

}
