/*
 * Collects the results of a licensing operation as it runs: the engine reports each event through
 * a callback, and every callback writes a log line from the shared message table. Many callbacks
 * also append a status code and a detail to one StatusList held by the instance, usually the
 * feature name and version joined by table fragment 15. Some callbacks only log, and two throw at
 * once. After all events are reported, commit() turns any gathered statuses into a single
 * GlsLicensingException. clear() empties the list so the same instance can be used again.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.exceptions.GlsLicensingException;
import com.tellenix.glservice.interfaces.licensing.FeatureRequest;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.licensing.LicensingResult;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.request.RequestDetails;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.ServedFeature;
import com.tellenix.lm.binary.StatusList;
import com.tellenix.lm.binary.Timestamp;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Default behavior implementation
 */
public class DefaultCapabilityOutcome implements LicensingOutcome {
    /**
     * Every failure reported through this instance gathers here, in the order reported; commit()
     * and getErrors() read it, and only clear() empties it.
     */
    private final StatusList statusList = new StatusList();
    /**
     * Returned by getServedFeatures() as the same list object, so a caller's additions are visible
     * to every later caller.
     */
    private final List<ServedFeature> servedFeatures = new ArrayList<>();

    /**
     * Logs a warning with the match's name, version, count and reason, then records the given
     * reason as the status. Unlike the fixed-code callbacks below, the caller picks the status
     * code.
     */
    @Override
    public void setStatus(LicensingResult matched, SharedConstants.PropStatusCode reason) {
        LOG.warn(
                MessageFormat.format(
                        messageTemplates[22],
                        matched.getFeatureName(),
                        matched.getFeatureVersion(),
                        matched.getCount(),
                        reason.name()
                )
        );
        // The detail is name, fragment 15, then version. Most callbacks below use this same key,
        // so one feature gives the same detail whichever failure is recorded.
        statusList.add(
                reason,
                matched.getFeatureName() + messageTemplates[15] + matched.getFeatureVersion()
        );
    }

    /**
     * Records a rejection for a feature known only by name and version, with the caller's reason
     * as the status code.
     */
    public void featureRejected(String featureName, String featureVersion, SharedConstants.PropStatusCode reason) {
        LOG.fmtWarn(() -> MessageFormat.format(messageTemplates[0], featureName, featureVersion, reason.name()));
        statusList.add(
                reason,
                featureName + messageTemplates[15] + featureVersion
        );
    }

    /**
     * Logs at debug level only and leaves the status list unchanged, so a successful allocation
     * never makes commit() throw.
     */
    public void featureAllocated(GlsFeature feature, long allocated) {
        LOG.fmtDebug(
                messageTemplates[36],
                allocated,
                feature.getFeatureId(),
                feature.getFeatureName(),
                feature.getFeatureVersion()
        );
    }

    /**
     * Like featureAllocated but also logs the match's name, version and requested count; it
     * records nothing.
     */
    public void matchAllocated(LicensingResult matched, GlsFeature feature, long allocated) {
        LOG.fmtDebug(
                messageTemplates[14],
                allocated,
                feature.getFeatureId(),
                matched.getFeatureName(),
                matched.getFeatureVersion(),
                matched.getCount()
        );
    }

    /**
     * Records FEATURE_COUNT_INSUFFICIENT for the match after logging its requested count as a
     * warning.
     */
    public void matchCountInsufficient(LicensingResult matched) {
        LOG.warn(
                MessageFormat.format(
                        messageTemplates[40],
                        matched.getFeatureName(),
                        matched.getFeatureVersion(),
                        matched.getCount()
                )
        );
        statusList.add(
                SharedConstants.PropStatusCode.FEATURE_COUNT_INSUFFICIENT,
                matched.getFeatureName() + messageTemplates[15] + matched.getFeatureVersion()
        );
    }

    /**
     * Logs the revoked match with the client's correlation id and records nothing.
     * Objects.toString turns a null id into the text "null" instead of failing.
     */
    public void matchRevoked(LicensingResult matched, GlsClient client) {
        LOG.info(
                MessageFormat.format(
                        messageTemplates[47],
                        matched.getFeatureName(),
                        matched.getFeatureVersion(),
                        matched.getCount(),
                        Objects.toString(client.getCorrelationId())
                )
        );
    }

    /**
     * Logs only; the undo of the match is not treated as a failure and adds no status.
     */
    public void undoMatched(LicensingResult matched, GlsClient client) {
        LOG.info(
                MessageFormat.format(
                        messageTemplates[5],
                        matched.getFeatureName(),
                        matched.getFeatureVersion(),
                        matched.getCount(),
                        Objects.toString(client.getCorrelationId())
                )
        );
    }

    /**
     * Logs the requested count next to the count actually served, with the client's correlation
     * id; it adds no status.
     */
    public void undoMatchPartiallyServed(LicensingResult matched, long served, GlsClient client) {
        LOG.info(
                MessageFormat.format(
                        messageTemplates[44],
                        matched.getFeatureName(),
                        matched.getFeatureVersion(),
                        matched.getCount(),
                        served,
                        Objects.toString(client.getCorrelationId())
                )
        );
    }

    public void matchNotServed(LicensingResult result, GlsClient client) {
        // A count equal to Integer.MAX_VALUE is logged as table fragment 20 instead of the number.
        // For example, a count of 2147483647 prints the fragment, while a count of 5 prints 5.
        LOG.info(MessageFormat.format(
                messageTemplates[11],
                result.getFeatureName(),
                result.getFeatureVersion(),
                (result.getCount() == Integer.MAX_VALUE) ? messageTemplates[20] : result.getCount(),
                Objects.toString(client.getCorrelationId())
        ));
    }

    /**
     * Logs a partial serve with the requested and served counts. The same Integer.MAX_VALUE count
     * is swapped for fragment 45 here, not fragment 20.
     */
    public void matchPartiallyServed(LicensingResult result, long served, GlsClient client) {
        LOG.info(MessageFormat.format(
                messageTemplates[3],
                result.getFeatureName(),
                result.getFeatureVersion(),
                (result.getCount() == Integer.MAX_VALUE) ? messageTemplates[45] : result.getCount(),
                served,
                Objects.toString(client.getCorrelationId())
        ));
    }

    /**
     * Records RETURN_DATA_INVALID with a null detail, because no feature is named. Readers of the
     * list must allow for a null detail on this entry.
     */
    public void returnDataInvalid(GlsClient glsClient) {
        LOG.info(MessageFormat.format(
                messageTemplates[37],
                Objects.toString(glsClient.getCorrelationId())
        ));
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_DATA_INVALID,
                null
        );
    }

    /**
     * Logs that the feature's count did not change and records nothing.
     */
    public void featureCountUnchanged(GlsFeature feature) {
        LOG.info(MessageFormat.format(
                messageTemplates[42],
                feature.getFeatureName(),
                feature.getFeatureVersion()
        ));
    }

    /**
     * Logs at debug level how many units went back to the feature and adds no status.
     */
    @Override
    public void featureUndone(GlsFeature feature, long returned) {
        LOG.fmtDebug(
                messageTemplates[24],
                returned,
                feature.getFeatureName(),
                feature.getFeatureVersion()
        );
    }

    /**
     * Debug log of the units returned for a match and the feature id they went to; no status is
     * added.
     */
    public void matchReturned(LicensingResult matched, GlsFeature feature, long returned) {
        LOG.fmtDebug(
                messageTemplates[4],
                returned,
                feature.getFeatureId(),
                matched.getFeatureName(),
                matched.getFeatureVersion(),
                matched.getCount()
        );
    }

    /**
     * Records BAD_REQUEST when the client has nothing to undo.
     */
    @Override
    public void nothingToUndo(GlsClient requestingClient) {
        LOG.fmtDebug(
                messageTemplates[38],
                requestingClient.getCorrelationId()
        );
        // The detail is fragment 16 followed by the correlation id, not a feature key, because no
        // feature is involved.
        statusList.add(
                SharedConstants.PropStatusCode.BAD_REQUEST,
                messageTemplates[16] + requestingClient.getCorrelationId()
        );
    }

    /**
     * Records RETURN_FEATURE_EXPIRED keyed by the stored feature. returnExpired below records the
     * same code keyed by the licensing result.
     */
    @Override
    public void featureExpired(GlsClient glsClient, GlsFeature feature) {
        LOG.fmtDebug(
                messageTemplates[35],
                feature.getFeatureName(),
                feature.getFeatureVersion(),
                glsClient.getCorrelationId()
        );
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_FEATURE_EXPIRED,
                feature.getFeatureName() + messageTemplates[15] + feature.getFeatureVersion()
        );
    }

    /**
     * Same status as featureExpired, but the log is written at info level and the name and version
     * come from the result.
     */
    @Override
    public void returnExpired(GlsClient glsClient, LicensingResult result) {
        LOG.info(MessageFormat.format(
                messageTemplates[12],
                result.getFeatureName(),
                result.getFeatureVersion(),
                glsClient.getCorrelationId())
        );
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_FEATURE_EXPIRED,
                result.getFeatureName() + messageTemplates[15] + result.getFeatureVersion()
        );
    }

    /**
     * Records RETURN_FEATURE_NOT_STARTED keyed by the stored feature's name and version.
     */
    @Override
    public void featureNotStarted(GlsClient glsClient, GlsFeature feature) {
        LOG.fmtDebug(
                messageTemplates[25],
                feature.getFeatureName(),
                feature.getFeatureVersion(),
                glsClient.getCorrelationId()
        );
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_FEATURE_NOT_STARTED,
                feature.getFeatureName() + messageTemplates[15] + feature.getFeatureVersion()
        );
    }

    /**
     * Same status code as featureNotStarted, but the detail joins name and version with fragment
     * 33 instead of fragment 15.
     */
    @Override
    public void returnNotStarted(GlsClient glsClient, LicensingResult result) {
        LOG.info(MessageFormat.format(
                messageTemplates[29],
                result.getFeatureName(),
                result.getFeatureVersion(),
                glsClient.getCorrelationId()
        ));
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_FEATURE_NOT_STARTED,
                result.getFeatureName() + messageTemplates[33] + result.getFeatureVersion()
        );
    }

    /**
     * Records RETURN_FEATURE_NOT_AVAILABLE when an undo is refused for this feature. The
     * return-side callbacks below reuse the same code.
     */
    @Override
    public void undoNotAllowed(GlsClient glsClient, GlsFeature feature) {
        LOG.fmtDebug(
                messageTemplates[10],
                feature.getFeatureName(),
                feature.getFeatureVersion(),
                glsClient.getCorrelationId()
        );
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_FEATURE_NOT_AVAILABLE,
                feature.getFeatureName() + messageTemplates[15] + feature.getFeatureVersion()
        );
    }

    /**
     * Records RETURN_FEATURE_NOT_REUSABLE for the result after an info log naming the client.
     */
    @Override
    public void returnNotReusable(GlsClient glsClient, LicensingResult result) {
        LOG.info(MessageFormat.format(
                messageTemplates[7],
                result.getFeatureName(),
                result.getFeatureVersion(),
                glsClient.getCorrelationId()
        ));
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_FEATURE_NOT_REUSABLE,
                result.getFeatureName() + messageTemplates[15] + result.getFeatureVersion()
        );
    }

    /**
     * The debug log names only the feature, while the recorded detail still carries both name and
     * version.
     */
    public void returnMatchNotAvailable(GlsClient glsClient, LicensingResult result) {
        LOG.fmtDebug(
                messageTemplates[32],
                result.getFeatureName()
        );
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_FEATURE_NOT_AVAILABLE,
                result.getFeatureName() + messageTemplates[15] + result.getFeatureVersion()
        );
    }

    /**
     * Same code as returnMatchNotAvailable, for callers that have only the name and version
     * strings.
     */
    @Override
    public void returnFeatureNameNotAvailable(String featureName, String featureVersion) {
        LOG.fmtDebug(
                messageTemplates[46],
                featureName
        );
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_FEATURE_NOT_AVAILABLE,
                featureName + messageTemplates[15] + featureVersion
        );
    }

    /**
     * Records UNDO_INTERVAL_EXPIRED for one feature and continues, unlike
     * throwUndoIntervalExpired, which aborts at once.
     */
    @Override
    public void undoIntervalExceeded(GlsClient glsClient, GlsFeature feature) {
        LOG.fmtDebug(
                messageTemplates[28],
                feature.getFeatureName(),
                feature.getFeatureVersion(),
                glsClient.getCorrelationId()
        );
        statusList.add(
                SharedConstants.PropStatusCode.UNDO_INTERVAL_EXPIRED,
                feature.getFeatureName() + messageTemplates[15] + feature.getFeatureVersion()
        );
    }

    /**
     * The one formatted message is used both as the debug log text and as the detail of the
     * BAD_REQUEST status.
     */
    @Override
    public void unsupportedFeatureKind(GlsClient glsClient, GlsFeature expectedFeature) {
        String s = MessageFormat.format(
                messageTemplates[39],
                expectedFeature.getFeatureName(),
                expectedFeature.getFeatureVersion(),
                glsClient.getCorrelationId()
        );
        LOG.debug(" " + s);
        statusList.add(
                SharedConstants.PropStatusCode.BAD_REQUEST,
                s
        );
    }

    /**
     * Throws at once instead of recording. The exception carries only this status, so statuses
     * gathered earlier are not part of it unless the caller also runs commit().
     */
    @Override
    public void throwUndoIntervalExpired(String correlationid) throws GlsLicensingException {
        String s = MessageFormat.format(
                messageTemplates[34],
                correlationid
        );
        LOG.debug(" " + s);
        throw new GlsLicensingException(
                SharedConstants.PropStatusCode.UNDO_INTERVAL_EXPIRED,
                s
        );
    }

    /**
     * Records RETURN_FEATURE_COUNT_INSUFFICIENT after an info log that includes the match's count.
     */
    public void returnMatchCountInsufficient(LicensingResult matched) {
        LOG.info(
                MessageFormat.format(
                        messageTemplates[1],
                        matched.getFeatureName(),
                        matched.getFeatureVersion(),
                        matched.getCount()
                )
        );
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_FEATURE_COUNT_INSUFFICIENT,
                matched.getFeatureName() + messageTemplates[15] + matched.getFeatureVersion()
        );
    }

    /**
     * Logs the allocation the feature holds and records the same insufficient-count code as
     * returnMatchCountInsufficient.
     */
    @Override
    public void insufficientUsage(GlsClient glsClient, GlsFeature feature, long allocation) {
        LOG.fmtDebug(
                messageTemplates[19],
                feature.getFeatureName(),
                feature.getFeatureVersion(),
                allocation
        );
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_FEATURE_COUNT_INSUFFICIENT,
                feature.getFeatureName() + messageTemplates[15] + feature.getFeatureVersion()
        );
    }

    /**
     * Logs the correlation id, then throws FEATURE_DATA_INVALID with no detail, skipping the
     * status list entirely.
     */
    public void throwFeatureDataInvalid(String correlationId) throws GlsLicensingException {
        LOG.fmtDebug(
                messageTemplates[43],
                correlationId
        );
        throw new GlsLicensingException(SharedConstants.PropStatusCode.FEATURE_DATA_INVALID);
    }

    /**
     * Picks one status from the break type and whether an expiry time is given. A null type, or
     * any type other than HARD or SOFT, adds nothing.
     */
    @Override
    public void setBindingBreak(SharedConstants.BindingBreakType binding_break, Timestamp expiryTime) {
        // The branches that need an expiry time are tested first; otherwise the plain SOFT and
        // HARD branches would catch those cases as well. HARD with an expiry is the only case that
        // yields the grace-period-expired code, and its detail is empty.
        if (SharedConstants.BindingBreakType.HARD == binding_break && expiryTime != null) {
            statusList.add(
                    SharedConstants.PropStatusCode.SERVER_BINDING_GRACE_PERIOD_EXPIRED,
                    ""
            );
        } else if (SharedConstants.BindingBreakType.SOFT == binding_break && expiryTime != null) {
            // SOFT with an expiry stores the expiry as whole seconds in text form. For example, an
            // expiry of 3600 seconds gives the detail "3600".
            statusList.add(
                    SharedConstants.PropStatusCode.SERVER_BINDING_BREAK_DETECTED,
                    String.valueOf(expiryTime.getSeconds())
            );
        } else if (SharedConstants.BindingBreakType.SOFT == binding_break) {
            // SOFT without an expiry: the break-detected code with fragment 26 as the detail.
            statusList.add(
                    SharedConstants.PropStatusCode.SERVER_BINDING_BREAK_DETECTED,
                    messageTemplates[26]
            );
        } else if (SharedConstants.BindingBreakType.HARD == binding_break) {
            // HARD without an expiry falls back to the break-detected code, not the grace-period
            // code, with fragment 30 as the detail.
            statusList.add(
                    SharedConstants.PropStatusCode.SERVER_BINDING_BREAK_DETECTED,
                    messageTemplates[30]
            );
        }
    }

    /**
     * Records a decrement larger than the current count. With name "f", version "1.0", decrement 5
     * and current 3, the detail is "f 1.0", fragment 13, "5", fragment 31, "3".
     */
    @Override
    public void addPartialFeature(
            String featureName,
            String version,
            long countToDecrement,
            long countCurrent
    ) {
        statusList.add(
                SharedConstants.PropStatusCode.DECREMENTED_COUNT_GREATER_THAN_CURRENT,
                featureName + " " + version + messageTemplates[13] + countToDecrement + messageTemplates[31] + countCurrent
        );
    }

    /**
     * The detail joins name and version with a plain space, not fragment 15, like the other
     * decrement-related entry above.
     */
    @Override
    public void addMissingFeature(String featureName, String version) {
        statusList.add(
                SharedConstants.PropStatusCode.FEATURE_TO_DECREMENT_NOT_FOUND,
                featureName + " " + version
        );
    }

    /**
     * Returns the live list, so later reports still show up through a reference taken earlier.
     */
    @Override
    public StatusList getStatusList() {
        return statusList;
    }

    /**
     * Does nothing when no status was gathered. Otherwise it throws one exception carrying every
     * entry, and it leaves the list in place, so clear() is needed before reuse.
     */
    @Override
    public void commit() throws GlsLicensingException {
        if (statusList.size() > 0) {
            // The first recorded entry becomes the exception's main status and detail.
            GlsLicensingException rejected = new GlsLicensingException(statusList.get(0).getStatus(), statusList.get(0).getDetail());
            // The remaining entries are added in report order. For example, with entries [A, B,
            // C], A is the main status, then B and C are added.
            statusList.getAll().stream().skip(1).forEach(i -> rejected.addStatus(i.getStatus(), i.getDetail()));
            throw rejected;
        }
    }

    /**
     * Trace-level log only; it records no status.
     */
    @Override
    public void traceMatch(LicensingResult cap) {
        LOG.fmtTrace(messageTemplates[27], cap.getFeatureName(), cap.getFeatureVersion());
    }

    /**
     * The host id comes from the request, and its toString() supplies the detail, so the request
     * must carry a non-null host id.
     */
    @Override
    public void markDenied(RequestDetails requestDetails) {
        GlsHostid glsHostid = requestDetails.getGlsRequestHostId();
        LOG.fmtLicensing(messageTemplates[41], glsHostid);
        statusList.add(
                SharedConstants.PropStatusCode.REQUEST_REJECTED_BY_RULE,
                glsHostid.toString()
        );
    }

    @Override
    public void featureRejectedByCheckoutFilter(String featureName, String version, String featureId) {
        // The fetched names are used only as a null check on the branch below.
        String[] sourceNames = LicensingConfigurationSource$ConfigSource.getStrings();
        // With a feature id, fragment 17 is always logged, and fragment 18 is logged too only when
        // the source names are non-null. Without an id, only fragment 18 is logged. Either way the
        // same status follows.
        if (featureId != null) {
            LOG.fmtLicensing(messageTemplates[17], featureName, version, featureId);
            if (sourceNames != null) {
                LOG.fmtLicensing(messageTemplates[18], featureName, version);
            }
        } else {
            LOG.fmtLicensing(messageTemplates[18], featureName, version);
        }
        statusList.add(
                SharedConstants.PropStatusCode.FEATURE_REJECTED_BY_CHECKOUT_FILTER,
                featureName + messageTemplates[15] + version
        );
    }

    /**
     * The log shows the count the caller tried to return, and the status is the same
     * insufficient-count code as the other return checks.
     */
    @Override
    public void reportReturnExceedsUsage(String featureName, String version, long countsToReturn, long used) {
        LOG.fmtInfo(() -> MessageFormat.format(
                messageTemplates[9],
                featureName,
                version,
                countsToReturn)
        );
        statusList.add(
                SharedConstants.PropStatusCode.RETURN_FEATURE_COUNT_INSUFFICIENT,
                featureName + messageTemplates[15] + version
        );
    }

    /**
     * Records FEATURE_COUNT_INSUFFICIENT, the same code matchCountInsufficient uses, with the
     * requested count in the warning only.
     */
    @Override
    public void addDenied(String featureName, String version, Long requestCount) {
        LOG.fmtWarn(() -> MessageFormat.format(
                messageTemplates[6],
                featureName,
                version,
                requestCount)
        );
        statusList.add(
                SharedConstants.PropStatusCode.FEATURE_COUNT_INSUFFICIENT,
                featureName + messageTemplates[15] + version
        );
    }

    /**
     * The limit passed in goes only into the warning; the status detail is the usual
     * name-and-version key.
     */
    @Override
    public void addLimited(String featureName, String version, Long max) {
        LOG.fmtWarn(() -> MessageFormat.format(
                messageTemplates[8],
                featureName,
                version,
                max)
        );
        statusList.add(
                SharedConstants.PropStatusCode.REQUEST_REJECTED_BY_RULE_MAX,
                featureName + messageTemplates[15] + version
        );
    }

    /**
     * The host id's text is the detail, so a null host id fails here.
     */
    @Override
    public void reservationsUnsupported(GlsHostid hostId) {
        LOG.fmtWarn(() -> MessageFormat.format(
                messageTemplates[2],
                hostId
        ));
        statusList.add(
                SharedConstants.PropStatusCode.RESERVATIONS_UNSUPPORTED,
                hostId.toString()
        );
    }

    /**
     * Returns the entries that commit() would turn into an exception, in report order.
     */
    @Override
    public List<StatusList.Item> getErrors() {
        return statusList.getAll();
    }

    @Override
    public List<ServedFeature> getServedFeatures() {
        return servedFeatures;
    }

    /**
     * The requested features need no more serving.
     */
    @Override
    public void markHandled(List<FeatureRequest> featureRequests) {
        // Clears the requested flag on each request and records nothing, so handled requests never
        // cause a failure.
        featureRequests.forEach(fr -> fr.setRequested(false));
    }

    /**
     * The requested features are refused as a bad request.
     */
    @Override
    public void markRejected(List<FeatureRequest> featureRequests) {
        // An empty list adds nothing. Otherwise each request is unmarked and gets its own
        // BAD_REQUEST entry with detail "name version".
        for (FeatureRequest fr : featureRequests) {
            fr.setRequested(false);
            statusList.add(SharedConstants.PropStatusCode.BAD_REQUEST, fr.getFeatureName() + " " + fr.getVersion());
        }
    }

    /**
     * Records BAD_REQUEST with the bare client id as the detail.
     */
    @Override
    public void clientNotFound(String clientId) {
        LOG.fmtDebug("client {0} not found", clientId);
        statusList.add(SharedConstants.PropStatusCode.BAD_REQUEST, clientId);
    }

    /**
     * Debug log only; a concurrent return is not recorded as a failure.
     */
    @Override
    public void concurrentReturn(LicensingResult result) {
        LOG.fmtDebug("concurrent feature {0} {1} returned", result.getFeatureName(), result.getFeatureVersion());
    }

    /**
     * Records BAD_REQUEST naming both conflicting features, separated by a space.
     */
    @Override
    public void reportConflictingRequest(String featureName, String otherFeatureName) {
        statusList.add(SharedConstants.PropStatusCode.BAD_REQUEST, featureName + " " + otherFeatureName);
    }

    /**
     * Same code and detail layout as reportConflictingRequest.
     */
    @Override
    public void reportMeteredConflict(String featureName, String otherFeatureName) {
        statusList.add(SharedConstants.PropStatusCode.BAD_REQUEST, featureName + " " + otherFeatureName);
    }

    /**
     * Empties only the status list; servedFeatures is not touched.
     */
    public void clear() {
        this.statusList.clear();
    }

    @Override
    public String toString() {
        // Only one element is added, so the delimiter never appears. The text is the class name,
        // fragment 23, then the status list's own text.
        return new StringJoiner(messageTemplates[21], DefaultCapabilityOutcome.class.getSimpleName() + "", "")
                .add(messageTemplates[23] + statusList)
                .toString();
    }

    /**
     * Message patterns and separator fragments, read by position throughout the class; filled once
     * by the static initializer below.
     */
    private static final String[] messageTemplates;
    static {
        // Decodes two tables of length-prefixed entries, each with its own key
        String[] result = new String[48];
        int out = 0;
        String raw = "";
        int rawLength = "".length();
        int segmentLength = ':';
        int pos = -1;
        int key = 96;
        boolean secondTable = false;
        if (rawLength == 0) java.util.Arrays.fill(result, ""); else
        while (true) {
            pos++;
            char[] chars = raw.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 15;
                        break;
                    case 2:
                        mask = 8;
                        break;
                    case 3:
                        mask = 99;
                        break;
                    case 4:
                        mask = 27;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 5;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            result[out++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < rawLength) {
                segmentLength = raw.charAt(pos);
                continue;
            }
            if (secondTable) {
                break;
            }
            raw = "";
            rawLength = "".length();
            segmentLength = '"';
            pos = -1;
            key = 68;
            secondTable = true;
        }
        // The field is assigned only after the whole local array is filled, so no method can see a
        // partly built table.
        messageTemplates = result;
    }
    /**
     * Declared after the table, so static setup builds the table first; both are ready before any
     * instance method can run.
     */
    private static final FormatLogger LOG = FormatLogger.getLogger(DefaultCapabilityOutcome.class);
}
