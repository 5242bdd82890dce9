package com.tellenix.glservice.licensing;

import com.tellenix.glservice.db.EntitySaver;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.exceptions.ErrorCodeException;
import com.tellenix.glservice.exceptions.LicensingException;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.licensing.DesiredLicense;
import com.tellenix.glservice.interfaces.licensing.FeatureHolder;
import com.tellenix.glservice.interfaces.licensing.LicensingDbFinder;
import com.tellenix.glservice.interfaces.licensing.LicensingReservations;
import com.tellenix.glservice.interfaces.licensing.LicensingResult;
import com.tellenix.glservice.interfaces.licensing.ReservationOutcome;
import com.tellenix.glservice.interfaces.licensing.ReservationStatus;
import com.tellenix.glservice.interfaces.persistence.FeatureCounts;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.FeatureKey;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.ReservationEntryState;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Encapsulates algorithms for placing and managing reservations
 */
public class LicensingReservationsImplementation implements LicensingReservations {
    private static final FormatLogger LOG = FormatLogger.getLogger(LicensingReservationsImplementation.class);
    private static final int MAX_GROUP_NAME_LENGTH = 128;
    private static final String[] messages;

    private ReservationService reservationService;
    private DbService dbService;
    private LicensingDbFinder dbFinder;
    private PartitioningService partitioningService;
    private final ConcurrentMap<String, AtomicBoolean> instanceLocks = new ConcurrentHashMap<>();

    // Decodes the message strings used for logging and errors
    static {
        String[] decoded = new String[29];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\u0002';
        int pos = -1;
        int key = 78;
        boolean lastPart = false;
        if (packedLength > 0)
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 121;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    case 4:
                        mask = 90;
                        break;
                    case 5:
                        mask = 96;
                        break;
                    default:
                        mask = 107;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            partLength = ' ';
            pos = -1;
            key = 74;
            lastPart = true;
        }
        messages = decoded;
    }

    @Autowired
    public void setReservationDbService(ReservationService reservationDbService) {
        this.reservationService = reservationDbService;
    }

    @Autowired
    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }

    @Autowired
    public void setDbFinder(LicensingDbFinder dbFinder) {
        this.dbFinder = dbFinder;
    }

    @Autowired
    public void setPartitioningService(PartitioningService partitioningService) {
        this.partitioningService = partitioningService;
    }

    private static List<GlsReservationEntry> mergeDuplicateEntries(List<GlsReservationEntry> entries, GlsHostid hostId) {
        Map<FeatureKey, GlsReservationEntry> grouped = new HashMap<>();
        for (GlsReservationEntry entry : entries) {
            FeatureKey key = new FeatureKey(entry.getFeatureName(), entry.getFeatureVersion());
            if (grouped.containsKey(key)) {
                GlsReservationEntry previous = grouped.get(key);
                previous.setFeatureCount(previous.getFeatureCount() + entry.getFeatureCount());
                LOG.info(messages[25] + hostId + messages[7] + key.fName + " " + key.fVersion + messages[22]);
            } else {
                grouped.put(key, entry);
            }
        }
        return new ArrayList<>(grouped.values());
    }

    /**
     * Merges {@code newEntries} into {@code oldEntries} by feature name and
     * version. A new entry matching an existing entry increases the count of
     * the existing one; new entries matching each other are combined into one
     * entry.
     *
     * @param oldEntries existing reservation entries (when merging, their counts
     * will be increased)
     * @param newEntries reservation entries requested by user
     * @param hostId Host ID of the reservation
     * @return the combined new entries that do not match any existing entry
     */
    private static List<GlsReservationEntry> combineEntries(List<GlsReservationEntry> oldEntries, List<GlsReservationEntry> newEntries, GlsHostid hostId) {
        Map<FeatureKey, GlsReservationEntry> allEntries = new HashMap<>();
        Map<FeatureKey, GlsReservationEntry> newFeatures = new HashMap<>();
        for (GlsReservationEntry e : oldEntries) {
            FeatureKey key = new FeatureKey(e.getFeatureName(), e.getFeatureVersion());
            allEntries.put(key, e);
        }
        for (GlsReservationEntry e : newEntries) {
            FeatureKey key = new FeatureKey(e.getFeatureName(), e.getFeatureVersion());
            if (!allEntries.containsKey(key)) {
                if (newFeatures.containsKey(key)) {
                    GlsReservationEntry toUpdate = newFeatures.get(key);
                    toUpdate.setFeatureCount(toUpdate.getFeatureCount() + e.getFeatureCount());
                } else {
                    newFeatures.put(key, e);
                }
            } else {
                GlsReservationEntry toUpdate = allEntries.get(key);
                toUpdate.setFeatureCount(toUpdate.getFeatureCount() + e.getFeatureCount());
            }
        }
        return new ArrayList<>(newFeatures.values());
    }

    /**
     * True iff the string is non-null and non-empty
     */
    private static boolean isNonEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Checks if the {@code entry} is malformed. If so, sets corresponding data
     * within {@code report}.
     *
     * @param entry New entry to be checked before adding to the database (upon
     * adding a reservation or a reservation group)
     * @param hostId Host ID of a reservation the entry belongs to (used for the
     * failure report only)
     */
    private void markMalformedEntry(GlsReservationEntry entry, GlsHostid hostId,
                                    ReservationFailureReport report) {
        if (!isNonEmpty(entry.getFeatureName())
                || !isNonEmpty(entry.getFeatureVersion())
                || entry.getFeatureCount() <= 0) {
            report.setMalformedEntry(entry);
            report.setMalformedHostId(hostId);
        }
    }

    /**
     * Performs all necessary checks (validation and reservation) before adding
     * a reservation entry to the database.
     *
     * @param entry new reservation entry to be added
     * @param report failure report (expected to be empty before the invocation
     * of this method)
     * @param dbSnapshot
     * @return true iff an entry does not violate any validation rules AND
     * successfully reserved from the database. {@code report} is not updated.
     * @throws FlxException
     */
    private boolean reserveEntry(GlsReservationEntry entry, ReservationFailureReport report, Timestamp dbSnapshot, EntitySaver saver, GlsPartition partition) throws FlxException {
        LicensedFeature feature = new LicensedFeature(entry.getFeatureName(), entry.getFeatureVersion(), entry.getFeatureCount());
        LicensingResult result = dbFinder.find(entry.getReservation().getInstance(), feature, dbSnapshot, false);
        if (result.isEntriesEmpty()) {
            result.reportReservation(entry, report);
            return false;
        }
        // Check for metered features, which cannot be reserved
        List<FeatureHolder> features = result.getEntries();
        long needed = entry.getFeatureCount();
        for (FeatureHolder holder : features) {
            GlsFeature dbFeature = holder.getGlsFeature();
            if (dbFeature.isMetered()) {
                report.setFeatureMetered(entry);
                return false;
            }
            // An uncounted feature ends the search
            if (dbFeature.isUncounted()) {
                break;
            }
            Optional<GlsFeatureSlice> dbSlice = partition.getFeatureSlices().stream()
                    .filter(s -> !s.isOrphaned() && s.getFeatureId().equals(dbFeature.getFeatureId()))
                    .findFirst();
            if (dbSlice.isPresent()) {
                needed = reserveFromSlice(dbSlice.get(), needed);
                if (needed == 0) {
                    // Fully reserved, so we should stop iterating
                    break;
                }
            } else {
                throw new FlxException(messages[2] + dbFeature.getFeatureName() + messages[11] + dbFeature.getFeatureVersion() + messages[13] + dbFeature.getFeatureId() + messages[19]);
            }
        }
        if (needed > 0) {
            report.setFeatureInsufficientCount(entry);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Validates a reservation of the server instance.
     *
     * @param instance Server instance
     * @param reservation Reservation to be validated
     * @param report
     */
    private void validateReservation(GlsServerInstance instance, GlsReservation reservation, ReservationFailureReport report) {
        // Check 1: HostID should be present
        if (reservation.getHostId() == null) {
            report.setMissingHostId(reservation);
            return;
        }
        // Check 2: HostID should not be ANY
        if (reservation.getHostId().getHostidType() == HostIdType.ANY) {
            report.setHostIdAny(reservation.getHostId());
            return;
        }
        // Check 3: Hostid should not be reserved in other reservation groups
        if (!reservationService.isHostIdAvailable(instance, reservation.getGroup(), reservation.getHostId())) {
            report.setDuplicateHostId(reservation.getHostId());
            return;
        }
        // Check 4: There should be some reservation entries
        if (reservation.getReservationEntries().isEmpty()) {
            report.setMissingReservationEntries(reservation.getHostId());
            return;
        }
        // Check 5: Each reservation entry must have essential data filled
        for (GlsReservationEntry e : reservation.getReservationEntries()) {
            markMalformedEntry(e, reservation.getHostId(), report);
            if (report.getMalformedEntry() != null) {
                return;
            }
        }
    }

    /**
     * Validates a reservation group: name length, each of its reservations and
     * the distinctness of Host IDs. The validation flow is stopped at the first
     * failure.
     *
     * @param group Reservation to be tested
     * @param report Empty failure report
     * @post if validation fails, report status is updated with a respective
     * code.
     */
    private void validateGroup(GlsReservationGroup group, ReservationFailureReport report) {
        String groupName = group.getName();
        if (groupName != null && groupName.length() > MAX_GROUP_NAME_LENGTH) {
            report.cancel();
            return;
        }
        // Check if there are no duplicate hostids in the new reservation
        Set<GlsHostid> hostids = new HashSet<>();
        for (GlsReservation reservation : group.getReservations()) {
            validateReservation(group.getInstance(), reservation, report);
            if (report.getStatus() != ReservationStatus.SUCCESS) {
                return;
            }
            if (hostids.contains(reservation.getHostId())) {
                report.setRepeatedHostId(reservation.getHostId());
                return;
            }
            hostids.add(reservation.getHostId());
        }
    }

    /**
     * Reserves all entries within one reservation, stopping at the first entry
     * that cannot be reserved.
     *
     * @param reservation Reservation
     * @param report Failure report. If reservation fails, this function updates
     * the failure report
     * @param dbSnapshot Timestamp for date-dependent queries
     * @return true iff all entries have been successfully reserved
     * @throws FlxException
     */
    private boolean reserveAllEntries(GlsReservation reservation, ReservationFailureReport report, Timestamp dbSnapshot, EntitySaver saver, GlsPartition partition) throws FlxException {
        for (GlsReservationEntry entry : reservation.getReservationEntries()) {
            if (!reserveEntry(entry, report, dbSnapshot, saver, partition)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reserves the entries of all reservations of the group, stopping at the
     * first reservation that fails.
     *
     * @pre all the reservations of this group are validated
     */
    private void reserveGroup(GlsReservationGroup group, ReservationFailureReport report, Timestamp dbSnapshot, EntitySaver saver, GlsPartition partition) throws FlxException {
        for (GlsReservation reservation : group.getReservations()) {
            if (!reserveAllEntries(reservation, report, dbSnapshot, saver, partition)) {
                return;
            }
        }
    }

    /**
     * Computes, based on the current state of the database, the reserved
     * feature counts that can no longer be satisfied.
     */
    private List<DesiredLicense> computeReservedCounts(GlsServerInstance instance, EntitySaver saver) throws FlxException {
        List<FeatureCounts> counts = reservationService.getFeatureCounts(instance);
        Timestamp snapshot = dbService.getCurrentTimestamp();
        List<DesiredLicense> desiredCount = new ArrayList<>();
        for (FeatureCounts fc : counts) {
            LicensedFeature feature = new LicensedFeature(fc.getFeatureName(), fc.getFeatureVersion(), fc.getFeatureCount());
            LicensingResult result = dbFinder.find(instance, feature, snapshot, false);
            if (result.isEntriesEmpty()) {
                desiredCount.add(feature);
                continue;
            }
            List<FeatureHolder> features = result.getEntries();
            long needed = fc.getFeatureCount();
            for (FeatureHolder holder : features) {
                GlsFeature dbFeature = holder.getGlsFeature();
                if (dbFeature.isMetered()) {
                    desiredCount.add(feature);
                    break;
                }
                long reserved = dbFeature.isUncounted() ? needed : Math.min(dbFeature.getFeatureCount(), needed);
                needed -= reserved;
                if (needed == 0L) {
                    break;
                }
            }
            if (needed != 0) {
                feature.setCount(needed);
                desiredCount.add(feature);
            }
        }
        return desiredCount;
    }

    /**
     * Revalidates the reservations of a server instance under the current DB
     * state. If some requests can no longer be satisfied, disables them.
     * @param instance Revalidated server instance
     * @param reason Reason of revalidation (is written to the log)
     * @param saver Entity saver
     * @throws FlxException 
     */
    @Override
    public void revalidate(GlsServerInstance instance, String reason, EntitySaver saver) throws FlxException {
        List<DesiredLicense> desiredCount = computeReservedCounts(instance, saver);
        if (!desiredCount.isEmpty()) {
            disableEntries(instance, desiredCount, reason);
            // Repeat: now nothing must be changed
            desiredCount = computeReservedCounts(instance, saver);
            if (!desiredCount.isEmpty()) {
                throw new LicensingException(messages[10]);
            }
        }
        resetAssignedCounts(instance, saver);
        refreshPartition(instance);
        instance.setLastReservationTime(dbService.getCurrentTimestamp().getMilliseconds());
        if (saver != null) {
            saver.save(instance);
        }
    }

    /**
     * Disables enabled reservation entries until the count of each desired
     * license is covered.
     *
     * @param instance Server instance of which entries must be reduced
     * @param desiredEntryCounts Modified request counts
     * @param reason Reason of the change (is written to the log)
     * @throws LicensingException if internal check failed (desired feature
     * count exceeds the count of disabled reservation entries for a feature)
     */
    private void disableEntries(GlsServerInstance instance, List<DesiredLicense> desiredEntryCounts, String reason) throws LicensingException {
        StringBuilder sb = new StringBuilder();
        for (DesiredLicense desired : desiredEntryCounts) {
            long remaining = desired.getCount();
            List<GlsReservationEntry> entries = reservationService.findReservationEntries(instance, desired.getName(), desired.getVersion());
            for (GlsReservationEntry entry : entries) {
                if (entry.getState() == ReservationEntryState.DISABLED) {
                    continue;
                }
                remaining -= entry.getFeatureCount();
                entry.setState(ReservationEntryState.DISABLED);
                String groupName = entry.getReservation().getGroup().getName();
                Long groupId = entry.getReservation().getGroup().getId();
                sb.append(messages[0]);
                if (groupName != null) {
                    sb.append('\"').append(groupName).append(messages[1]).append(groupId).append(' ');
                }
                sb.append(entry.getReservation().getHostId())
                        .append(' ').append(entry.getFeatureName()).append(' ')
                        .append(entry.getFeatureVersion()).append(' ')
                        .append(entry.getFeatureCount()).append(')');
                if (remaining <= 0) {
                    break;
                }
            }
            if (remaining > 0) {
                throw new LicensingException(messages[3]);
            }
        }
        LOG.fmtInfo(messages[28], reason, sb);
    }

    private void resetAssignedCounts(GlsServerInstance instance, EntitySaver saver) {
        for (GlsReservationGroup group : reservationService.findGroups(instance)) {
            for (GlsReservation reservation : group.getReservations()) {
                for (GlsReservationEntry entry : reservation.getReservationEntries()) {
                    entry.setAssignedCount(0L);
                    entry.setSecondary(false);
                    saver.save(entry);
                }
            }
        }
    }

    /**
     * Moves the assigned reserved counts of normal features back to unassigned
     * and resets the assignments of all reservation entries.
     */
    private void resetReservedFeatures(GlsServerInstance instance, EntitySaver saver) throws FlxException {
        for (GlsFeature feature : dbService.getFeatures(instance, FeatureKind.NORMAL_FEATURE)) {
            if (feature.getAssignedReserved() > 0) {
                feature.setUnassignedReserved(feature.getUnassignedReserved() + feature.getAssignedReserved());
                feature.setAssignedReserved(0L);
                saver.save(feature);
            }
        }
        resetAssignedCounts(instance, saver);
        instance.setLastReservationTime(dbService.getCurrentTimestamp().getMilliseconds());
        saver.save(instance);

    }

    /**
     * Attempts to lock a server instance. Fails if the instance is already
     * locked: in this case, it returns {@code false}.
     *
     * @param instance
     * @return {@code true} iff instance has been successfully locked. In this
     * case, always release the lock you've requested. {@code false} means that
     * the instance is still locked from another call.
     */
    public boolean isReservationHeld(GlsServerInstance instance) {
        return isReservationHeldById(instance.getServerInstanceId());
    }

    /**
     * Attempts to lock a server instance {@code instanceID}. Fails if the
     * instance is already locked: in this case, it returns {@code false}.
     *
     * @param instanceID
     * @return {@code true} iff instance has been successfully locked. In this
     * case, always release the lock you've requested. {@code false} means that
     * the instance is still locked from another call.
     */
    public boolean isReservationHeldById(String instanceID) {
        LOG.debug(messages[16]);
        return instanceLocks.computeIfAbsent(instanceID, (s) -> new AtomicBoolean(false)).compareAndSet(false, true);
    }

    /**
     * @param instance
     * @return {@code true} if the instance is locked, otherwise {@code false}.
     */
    @Override
    public boolean hasPendingReservation(GlsServerInstance instance) {
        return hasPendingReservationById(instance.getServerInstanceId());
    }

    /**
     * @param instanceID
     * @return {@code true} if the instance {@code instanceID} is locked,
     * otherwise {@code false}.
     */
    public boolean hasPendingReservationById(String instanceID) {
        return instanceLocks.computeIfAbsent(instanceID, (s) -> new AtomicBoolean(false)).get();
    }

    public void unlockReservation(GlsServerInstance instance) {
        releaseReservationById(instance.getServerInstanceId());
    }

    public void releaseReservationById(String instanceID) {
        LOG.debug(messages[4]);
        instanceLocks.computeIfAbsent(instanceID, (s) -> new AtomicBoolean(false)).set(false);
    }

    public void releaseReservation(GlsServerInstance instance) {
        instanceLocks.remove(instance.getServerInstanceId());
    }

    @LicensingTransaction
    public void validateReservations(GlsServerInstance instance, String reason, EntitySaver saver) throws FlxException {
        revalidate(instance, reason, saver);
        saver.save(instance);
    }

    @LicensingTransaction
    public ReservationOutcome addReservationGroup(GlsServerInstance instance, GlsReservationGroup rgroup, EntitySaver saver) throws FlxException {
        ReservationFailureReport report = new ReservationFailureReport(instance);
        validateGroup(rgroup, report);
        if (report.getStatus() != ReservationStatus.SUCCESS) {
            LOG.error(messages[15] + report.toString());
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[27], report.toString());
        }
        for (GlsReservation reservation : rgroup.getReservations()) {
            reservation.setReservationEntries(mergeDuplicateEntries(reservation.getReservationEntries(), reservation.getHostId()));
        }
        Timestamp dbSnapshot = dbService.getCurrentTimestamp();
        GlsPartition partition = partitioningService.getPartition(instance);
        reserveGroup(rgroup, report, dbSnapshot, saver, partition);
        if (report.getStatus() != ReservationStatus.SUCCESS) {
            LOG.error(messages[15] + report.toString());
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[27], report.toString());
        }
        // Check if there are no duplicate hostids in the database
        checkUniqueHosts(instance, rgroup);
        for (GlsReservation reservation : rgroup.getReservations()) {
            for (GlsReservationEntry entry : reservation.getReservationEntries()) {
                entry.setState(ReservationEntryState.ENABLED);
            }
        }
        Long id = reservationService.saveReservationGroup(rgroup);
        partitioningService.savePartition(partition);
        report.setReservationId(id);
        resetReservedFeatures(instance, saver);
        return report;
    }

    private void checkUniqueHosts(GlsServerInstance instance, GlsReservationGroup rgroup) throws FlxException {
        Set<GlsHostid> hostids = new HashSet<>();
        for (GlsReservation reservation : rgroup.getReservations()) {
            if (hostids.contains(reservation.getHostId())) {
                LOG.error(messages[21] + reservation.getHostId());
                throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[27], messages[23] + reservation.getHostId());
            } else {
                hostids.add(reservation.getHostId());
            }
            GlsReservation dbReservation = reservationService.findReservation(instance, reservation.getHostId());
            if (dbReservation != null) {
                LOG.error(messages[17] + dbReservation.getGroup().getId());
                throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[27], messages[26] + dbReservation.getGroup().getId());
            }
        }
    }

    private void checkHostAvailable(GlsServerInstance instance, GlsReservationGroup rgroup, GlsHostid hostid) throws FlxException {
        GlsReservation reservation = reservationService.findReservation(instance, hostid);
        if (reservation == null) {
            return;
        }
        if (reservation.getGroup().equals(rgroup)) {
            LOG.error(messages[12]);
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[27], messages[6]);
        } else {
            LOG.error(messages[18] + reservation.getGroup().getId());
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[27], messages[9]
                    + reservation.getGroup().getId());
        }
    }

    @LicensingTransaction
    public ReservationOutcome addReservation(GlsServerInstance instance, GlsReservationGroup rgroup,
                                              GlsReservation newReservation, EntitySaver saver) throws FlxException {
        checkHostAvailable(instance, rgroup, newReservation.getHostId());
        ReservationFailureReport report = new ReservationFailureReport(instance);
        validateReservation(instance, newReservation, report);
        if (report.getStatus() != ReservationStatus.SUCCESS) {
            LOG.error(messages[15] + report.toString());
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[27], report.toString());
        }
        Timestamp dbSnapshot = dbService.getCurrentTimestamp();
        GlsPartition partition = partitioningService.getPartition(instance);
        reserveAllEntries(newReservation, report, dbSnapshot, saver, partition);
        if (report.getStatus() != ReservationStatus.SUCCESS) {
            LOG.error(messages[15] + report);
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[27], report.toString());
        }
        newReservation.setReservationEntries(mergeDuplicateEntries(newReservation.getReservationEntries(), newReservation.getHostId()));
        for (GlsReservationEntry entry : newReservation.getReservationEntries()) {
            entry.setState(ReservationEntryState.ENABLED);
        }
        rgroup.addReservation(newReservation);
        reservationService.saveReservation(newReservation);
        reservationService.saveReservationGroup(rgroup);
        partitioningService.savePartition(partition);
        resetReservedFeatures(instance, saver);
        report.setReservationId(newReservation.getId());
        return report;

    }

    @LicensingTransaction
    public ReservationOutcome addReservationEntries(GlsServerInstance instance, GlsReservation rr, List<GlsReservationEntry> newEntries, String ipAddress, EntitySaver saver) throws FlxException {
        ReservationFailureReport failReport = new ReservationFailureReport(instance);
        Timestamp dbSnapshot = dbService.getCurrentTimestamp();
        GlsPartition partition = partitioningService.getPartition(instance);
        for (GlsReservationEntry entry : newEntries) {
            entry.addRelationship(rr);
            markMalformedEntry(entry, null, failReport);
            if (failReport.getStatus() != ReservationStatus.SUCCESS) {
                LOG.error(messages[14] + failReport);
                throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[8], failReport.toString());
            }
            reserveEntry(entry, failReport, dbSnapshot, saver, partition);
            if (failReport.getStatus() != ReservationStatus.SUCCESS) {
                LOG.error(messages[15] + failReport);
                throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[27], failReport.toString());
            }
        }
        List<GlsReservationEntry> merged = combineEntries(rr.getReservationEntries(), newEntries, rr.getHostId());
        rr.getReservationEntries().addAll(merged);
        for (GlsReservationEntry entry : merged) {
            entry.setState(ReservationEntryState.ENABLED);
        }
        reservationService.saveReservation(rr);
        partitioningService.savePartition(partition);
        resetReservedFeatures(instance, saver);
        failReport.setReservationId(rr.getId());
        return failReport;
    }

    @LicensingTransaction
    public void deleteAllReservationGroups(GlsServerInstance instance, EntitySaver saver) throws FlxException {
        for (GlsReservationGroup group : reservationService.findGroups(instance)) {
            reservationService.deleteReservationGroup(group);
        }
        revalidate(instance, "", saver);
        saver.save(instance);
    }

    @LicensingTransaction
    public GlsServerInstance deleteReservationGroup(GlsServerInstance instance, GlsReservationGroup rGroup, EntitySaver saver) throws FlxException {
        reservationService.deleteReservationGroup(rGroup);
        revalidate(instance, "", saver);
        // revalidate marked the instance for the caller's saver; a second save here made the saver's one stale
        return instance;
    }

    @LicensingTransaction
    public void deleteReservation(GlsServerInstance instance, GlsReservation reservation, EntitySaver saver) throws FlxException {
        GlsReservationGroup group = reservation.getGroup();
        group.getReservations().remove(reservation);
        reservationService.deleteReservation(reservation);
        reservationService.saveReservationGroup(group);
        revalidate(instance, "", saver);
        saver.save(instance);
    }

    @LicensingTransaction
    public void deleteReservationEntry(GlsServerInstance instance, GlsReservationEntry reservationEntry, EntitySaver saver) throws FlxException {
        GlsReservation reservation = reservationEntry.getReservation();
        reservation.getReservationEntries().remove(reservationEntry);
        reservationService.deleteReservationEntry(reservationEntry);
        reservationService.saveReservation(reservation);
        revalidate(instance, "", saver);
        saver.save(instance);
    }

    @LicensingTransaction
    public ReservationOutcome setReservationEntryState(GlsServerInstance instance, GlsReservationEntry entry, ReservationEntryState newState, EntitySaver saver) throws FlxException {
        ReservationFailureReport report = new ReservationFailureReport(instance);
        Timestamp dbSnapshot = dbService.getCurrentTimestamp();
        if (entry.getState() == newState) {
            report.setReservationId(entry.getId());
            LOG.warn(messages[20] + (newState == ReservationEntryState.ENABLED
                    ? messages[5] : messages[24]));
            return report;
        }
        GlsPartition partition = partitioningService.getPartition(instance);
        if (newState == ReservationEntryState.ENABLED) {
            reserveEntry(entry, report, dbSnapshot, saver, partition);
            if (report.getStatus() == ReservationStatus.SUCCESS) {
                entry.setState(ReservationEntryState.ENABLED);
            } else {
                LOG.error(messages[15] + report.toString());
                throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[27], report.toString());
            }
        } else {
            entry.setState(ReservationEntryState.DISABLED);
        }
        reservationService.saveReservationEntry(entry);
        partitioningService.savePartition(partition);
        revalidate(instance, "", saver);
        saver.save(instance);
        report.setReservationId(entry.getId());
        return report;
    }

    /**
     * Recomputes the reserved counts of the partition's feature slices from
     * the reservation entries of the instance.
     *
     * @param instance Server instance
     */
     public void refreshPartition(GlsServerInstance instance) {
        GlsPartition partition = partitioningService.getPartition(instance);
        clearReservations(instance);
        allocateToSlices(reservationService.getAllReservationEntries(instance), partition);
        partitioningService.savePartition(partition);
     }

    /**
     * Resets the reserved counts of all active feature slices of the
     * instance's partition.
     */
    public void clearReservations(GlsServerInstance instance) {
        GlsPartition partition = partitioningService.getPartition(instance);
        for (GlsFeatureSlice s : partition.getActiveFeatureSlices()) {
            s.setReserved(0L);
        }
        partitioningService.savePartition(partition);
    }

    private void allocateToSlices(List<GlsReservationEntry> entries, GlsPartition partition) {
        for (GlsReservationEntry entry : entries) {
            long needed = entry.getFeatureCount();
            List<GlsFeatureSlice> found = findMatchingSlices(partition.getActiveFeatureSlices(), entry.getFeatureName(), entry.getFeatureVersion());

            for (GlsFeatureSlice dbSlice : found) {
                if (needed > 0) {
                    long alreadyAllocated = dbSlice.getReserved();
                    long needReserved = dbSlice.getSlice() - alreadyAllocated;
                    long reservedCount = Math.min(needReserved, needed);
                    dbSlice.adjustReserved(reservedCount);
                    needed -= reservedCount;
                }
            }
        }
    }

    long reserveFromSlice(GlsFeatureSlice slice, long needed) {
        if (needed > 0) {
            long alreadyAllocated = slice.getReserved();
            long needReserved = slice.getSlice() - alreadyAllocated;
            long reservedCount = Math.min(needReserved, needed);
            slice.adjustReserved(reservedCount);
            needed -= reservedCount;
        }
        return needed;
    }

    /**
     * Prepares the list of slices matching a feature.
     * 1. Slice must have the feature name and an equal or newer version.
     * 2. The slice's feature must have no start date or have already started.
     * 3. Slices are ordered by the default slice order, then by their expiry
     * date.
     */
    private List<GlsFeatureSlice> findMatchingSlices(List<GlsFeatureSlice> slices, String featureName, String featureVersion) {
        if (slices == null || slices.isEmpty()) {
            return Collections.emptyList();
        }
        Comparator<GlsFeatureSlice> compareById = GlsFeatureSlice.DEFAULT_ORDER;
        Predicate<GlsFeatureSlice> matchingName = (slice) -> slice.getFeatureName().equals(featureName);
        Predicate<GlsFeatureSlice> matchingVersion = (slice) -> Feature.compareVersions(slice.getFeatureVersion(), featureVersion) >= 0;
        Comparator<GlsFeatureSlice> compareByExpiry = Comparator.comparing(GlsFeatureSlice::getFeatureExpiry);
        Date now = new Date();
        Predicate<GlsFeatureSlice> notExpired = (slice) -> slice.getFeature().getStarts() == null
                || slice.getFeature().getStarts().before(now);
        return slices.stream().filter(notExpired).filter(matchingName).filter(matchingVersion).sorted(compareById.thenComparing(compareByExpiry)).collect(Collectors.toList());
    }

}
