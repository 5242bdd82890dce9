package com.tellenix.glservice;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.exceptions.ReservationException;
import com.tellenix.glservice.exceptions.ReservationShortfallException;
import com.tellenix.glservice.interfaces.Configuration;
import com.tellenix.glservice.interfaces.DatabaseService;
import com.tellenix.glservice.interfaces.DbFinder;
import com.tellenix.glservice.interfaces.FeatureHolder;
import com.tellenix.glservice.interfaces.FeatureLookupResult;
import com.tellenix.glservice.interfaces.FeatureResult;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.ReservationDbService;
import com.tellenix.glservice.interfaces.ReservationOutcome;
import com.tellenix.glservice.interfaces.ReservationService;
import com.tellenix.glservice.interfaces.ReservationStatus;
import com.tellenix.glservice.interfaces.persistence.FeatureCounts;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.ReservationEntryState;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureKey;
import com.tellenix.lm.FlxException;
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
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class provides methods to acquire license reservations.
 */
public class ReservationManager
    implements ReservationService {
  /**
   * The logger for this class
   */
  private static final FormatLogger logger =
      FormatLogger.getLogger(ReservationManager.class);

  /**
   * The max length of a reservation group name.
   */
  private static final int MAX_NAME_LENGTH = 128;

  /**
   * The object used to access reservations in the database.
   */
  private ReservationDbService reservationDbService;

  /**
   * The object used to access the database.
   */
  private DatabaseService dbService;

  /**
   * Used to access database with caching
   */
  private DbFinder dbFinder;

  /**
   * The service used to partition licenses
   */
  private PartitioningService partitioningService;

  /**
   * The service config
   */
  private Configuration serviceConfiguration;

  /**
   * The server instances that are busy doing reservations.
   */
  private final ConcurrentMap<String, AtomicBoolean> activeInstances =
      new ConcurrentHashMap<>();

  /**
   * The encoded message strings.
   */
  private static final String[] encryptedStrings;

  /**
   * The decoded message strings, filled on first use.
   */
  private static final String[] decryptedStrings;

  static {
    String[] strings = new String[29];
    int count = 0;
    String blob = "";
    int blobLength = blob.length();
    int chunkLength = 2;
    int position = -1;
    int blobKey = 40;
    boolean lastBlob = false;

    while (true) {
      position++;
      char[] chars = blob.substring(position, position + chunkLength).toCharArray();
      int k = 0;

      do {
        int chunkKey;

        switch (k % 7) {
          case 0:
            chunkKey = 82;
            break;
          case 1:
            chunkKey = 121;
            break;
          case 2:
            chunkKey = 54;
            break;
          case 3:
            chunkKey = 7;
            break;
          case 4:
            chunkKey = 59;
            break;
          case 5:
            chunkKey = 112;
            break;
          default:
            chunkKey = 61;
            break;
        }

        chars[k] = (char) (chars[k] ^ (blobKey ^ chunkKey));
        k++;
      } while (k < chars.length);

      strings[count++] = new String(chars).intern();
      position += chunkLength;

      if (position < blobLength) {
        // The length of the next chunk precedes it.
        chunkLength = blob.charAt(position);
      }
      else if (lastBlob) {
        break;
      }
      else {
        blob = "";
        blobLength = blob.length();
        chunkLength = '.';
        position = -1;
        blobKey = 98;
        lastBlob = true;
      }
    }

    encryptedStrings = strings;
    decryptedStrings = new String[29];
  }

  /**
   * Sets the reservation database
   *
   * @param reservationDbService the service
   */
  @Autowired
  public void setReservationDbService(ReservationDbService reservationDbService) {
    this.reservationDbService = reservationDbService;
  }

  /**
   * Sets the database service.
   *
   * @param dbService the database service
   */
  @Autowired
  public void setDbService(DatabaseService dbService) {
    this.dbService = dbService;
  }

  /**
   * Sets the database finder.
   *
   * @param dbFinder the database finder
   */
  @Autowired
  public void setDbFinder(DbFinder dbFinder) {
    this.dbFinder = dbFinder;
  }

  /**
   * Sets the partitioning service.
   *
   * @param partitioningService the partitioning service
   */
  @Autowired
  public void setPartitioningService(PartitioningService partitioningService) {
    this.partitioningService = partitioningService;
  }

  /**
   * Sets the service's configuration
   *
   * @param serviceConfiguration the configuration
   */
  @Autowired
  public void setServiceConfiguration(Configuration serviceConfiguration) {
    this.serviceConfiguration = serviceConfiguration;
  }

  /**
   * Merges the features in the given list of entries.
   *
   * @param entries the list of entries to merge
   * @return a de-duped list
   */
  private static List<GlsReservationEntry> mergeDuplicateEntries(List<GlsReservationEntry> entries,
      GlsHostid hostid) {
    Map<FeatureKey, GlsReservationEntry> newEntries = new HashMap<>();

    for (GlsReservationEntry entry : entries) {
      FeatureKey key = new FeatureKey(entry.getFeatureName(), entry.getFeatureVersion());
      GlsReservationEntry newEntry;

      if (newEntries.containsKey(key)) {
        newEntry = newEntries.get(key);
        newEntry.setFeatureCount(newEntry.getFeatureCount() + entry.getFeatureCount());

        String featureName = key.fName;
        String featureVersion = key.fVersion;
        logger.info(decrypt(7093, 23169) + hostid +
            decrypt(7096, -24240) + featureName + " " + featureVersion +
            decrypt(7076, -616));
      }
      else {
        newEntry = entry;
        newEntries.put(key, newEntry);
      }
    }

    return new ArrayList<>(newEntries.values());
  }

  /**
   * Merges a set of new entries with existing entries, and returns the set of uniquely new entries.
   * If an entry is found to be duplicating an existing entry, then the existing entry's count is
   * updated and the new entry is not returned.
   * If an entry is deemed to be duplicating another new entry, then the counts are combined.
   *
   * @param existingEntries the entries that already exists in the database for the reservation hostid
   * @param newEntries the entries that are going to be added
   * @param hostId the reservation host id
   * @return a de-duped list of new entries
   */
  private static List<GlsReservationEntry> mergeEntries(List<GlsReservationEntry> existingEntries,
      List<GlsReservationEntry> newEntries, GlsHostid hostId) {
    Map<FeatureKey, GlsReservationEntry> existingFeatures = new HashMap<>();
    Map<FeatureKey, GlsReservationEntry> featureMap = new HashMap<>();

    // Create a list of existing entries for lookup.
    for (GlsReservationEntry existingEntry : existingEntries) {
      FeatureKey key = new FeatureKey(existingEntry.getFeatureName(), existingEntry.getFeatureVersion());

      existingFeatures.put(key, existingEntry);
    }

    for (GlsReservationEntry newEntry : newEntries) {
      FeatureKey key = new FeatureKey(newEntry.getFeatureName(), newEntry.getFeatureVersion());

      if (existingFeatures.containsKey(key)) {
        GlsReservationEntry existingEntryToBeUpdated = existingFeatures.get(key);

        existingEntryToBeUpdated.setFeatureCount(existingEntryToBeUpdated.getFeatureCount() + newEntry.getFeatureCount());
      }
      else if (featureMap.containsKey(key)) {
        // Duplicate among the new entries themselves.
        GlsReservationEntry featureEntry = featureMap.get(key);

        featureEntry.setFeatureCount(featureEntry.getFeatureCount() + newEntry.getFeatureCount());
      }
      else {
        featureMap.put(key, newEntry);
      }
    }

    return new ArrayList<>(featureMap.values());
  }

  private static boolean isNonEmpty(String value) {
    return value != null && !value.isEmpty();
  }

  /**
   * Validates the given reservation entry.
   *
   * @param entry the entry
   * @param hostid the reservation host id (only use for non-recursive validation)
   * @param outcome the outcome
   */
  private void validateEntry(GlsReservationEntry entry, GlsHostid hostid, OutcomeTracker outcome) {
    if (!isNonEmpty(entry.getFeatureName()) || !isNonEmpty(entry.getFeatureVersion()) || entry.getFeatureCount() <= 0) {
      outcome.recordMalformedEntry(entry);
      outcome.recordHostid(hostid);
    }
  }

  /**
   * Reserves the given entry.
   *
   * @param entry the entry to reserve
   * @param outcome the outcome
   * @param now the current date-time
   * @param partition the partition to use
   * @return true if successful, false if outcome is not success
   * @throws FlxException on database error
   */
  private boolean reserveEntry(GlsReservationEntry entry, OutcomeTracker outcome, Timestamp now,
      GlsPartition partition) throws FlxException {
    FeatureRequest request = new FeatureRequest(entry.getFeatureName(),
        entry.getFeatureVersion(), entry.getFeatureCount());
    FeatureLookupResult lookupResult;

    try {
      lookupResult = dbFinder.findFeatures(entry.getReservation().getInstance(), request, now, false);
      if (lookupResult.isNotFound()) {
        lookupResult.reportFailure(entry, outcome);

        return false;
      }
    }
    catch (FlxException exc) {
      throw collectError(exc);
    }

    List<FeatureHolder> featureInfos = lookupResult.getFeatureHolders();
    long countNeeded = entry.getFeatureCount();

    for (FeatureHolder holder : featureInfos) {
      GlsFeature feature = holder.getFeature();

      try {
        if (feature.isMetered()) {
          // Metered features can't be limited.
          outcome.recordMeteredEntry(entry);

          return false;
        }

        if (feature.isUncounted()) {
          // Can't limit uncounted features: nothing more needs reserving.
          countNeeded = 0;
          break;
        }

        // Need to find a matching entry from the partition
        Optional<GlsFeatureSlice> slice = partition.getFeatureSlices().stream()
            .filter(s -> !s.isOrphaned() && s.getFeatureId().equals(feature.getFeatureId()))
            .findFirst();

        if (slice.isPresent()) {
          // Update the slice
          countNeeded = reserveFromSlice(slice.get(), countNeeded);

          // We still have some left to reserve.  Loop to the next... maybe that one can
          // satisfy.
          if (countNeeded != 0) {
            continue;
          }
        }
        else {
          // If we couldn't find a slice associated with this feature then an internal error
          // has likely occurred and needs to be investigated.
          String featureName = feature.getFeatureName();
          String featureVersion = feature.getFeatureVersion();
          String featureId = feature.getFeatureId();

          throw new FlxException(decrypt(7100, -20895) + featureName + decrypt(7101, -14260) + featureVersion +
              decrypt(7079, -28282) + featureId + decrypt(7102, 27792));
        }
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }

      // The whole needed count has been reserved.
      break;
    }

    try {
      if (countNeeded > 0) {
        // Couldn't find enough.
        outcome.recordInsufficientCount(entry);

        return false;
      }
    }
    catch (FlxException exc) {
      throw collectError(exc);
    }

    return true;
  }

  /**
   * Validates the given reservation.
   *
   * @param instance the instance to process on
   * @param reservation the reservation to validate
   * @param outcome the outcome
   */
  private void validateReservation(GlsServerInstance instance, GlsReservation reservation,
      OutcomeTracker outcome) {
    if (reservation.getHostId() == null) {
      // A reservation needs a host id.
      outcome.recordMissingHostid(reservation);
    }
    // A reservation with a Hostid type of ANY is not accepted.
    else if (reservation.getHostId().getHostidType() == HostIdType.ANY) {
      outcome.recordAnyHostid(reservation.getHostId());
    }
    else if (!reservationDbService.isHostidAvailable(instance, reservation.getGroup(), reservation.getHostId())) {
      // The host id can't be used by this group.
      outcome.recordUnavailableHostid(reservation.getHostId());
    }
    // Cannot be an empty reservation
    else if (reservation.getReservationEntries().isEmpty()) {
      outcome.recordEmptyReservation(reservation.getHostId());
    }
    else {
      for (GlsReservationEntry entry : reservation.getReservationEntries()) {
        validateEntry(entry, reservation.getHostId(), outcome);

        if (outcome.getMalformedEntry() != null) {
          break;
        }
      }
    }
  }

  /**
   * Validates the given reservation group.
   *
   * @param group the group to validate
   * @param outcome the outcome
   */
  private void validateGroup(GlsReservationGroup group, OutcomeTracker outcome) {
    String name = group.getName();

    if ((name != null) && (name.length() > MAX_NAME_LENGTH)) {
      outcome.recordNameTooLong();
    }
    else {
      Set<GlsHostid> hostids = new HashSet<>();

      for (GlsReservation reservation : group.getReservations()) {
        validateReservation(group.getInstance(), reservation, outcome);

        if (outcome.getStatus() != ReservationStatus.SUCCESS) {
          break;
        }
        else if (hostids.contains(reservation.getHostId())) {
          outcome.recordDuplicateHostid(reservation.getHostId());

          break;
        }

        hostids.add(reservation.getHostId());
      }
    }
  }

  /**
   * Reserves the entries of the given reservation.
   *
   * @param reservation the reservation to validate
   * @param outcome the outcome
   * @param now the current date-time
   * @param partition the partition to use
   * @return true if successful, false if outcome is not success
   */
  private boolean reserveReservation(GlsReservation reservation, OutcomeTracker outcome,
      Timestamp now, GlsPartition partition) throws FlxException {
    boolean success;

    for (GlsReservationEntry entry : reservation.getReservationEntries()) {
      try {
        success = reserveEntry(entry, outcome, now, partition);
        if (!success) {
          // Could not reserve the reservation.
          return false;
        }
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }
    }

    return true;
  }

  /**
   * Reserves the given reservation group.
   *
   * @param group the group to validate
   * @param outcome the outcome
   * @param now the current date-time
   * @param partition the partition to use
   */
  private void reserveGroup(GlsReservationGroup group, OutcomeTracker outcome, Timestamp now,
      GlsPartition partition) throws FlxException {
    for (GlsReservation reservation : group.getReservations()) {
      try {
        boolean success = reserveReservation(reservation, outcome, now, partition);
      if (!success) {
          // Found an issue. We're done.
          break;
        }
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }
    }
  }

  /**
   * Processes the active entries of all reservations to determine if there are any
   * shortfalls.
   * 
   * @param  instance the instance to process on
   * @return a list of entries featues that are "short" (never null)
   */
  private List<FeatureResult> collectShortfalls(GlsServerInstance instance) throws FlxException {
    // Collect all of the features counts for the instance's reservations in a collated
    // fashion.
    List<FeatureCounts> featureCounts = reservationDbService.getFeatureCounts(instance);
    // Find out if we have shortfalls
    List<FeatureResult> shortfalls = new ArrayList<>();
    // Use one time to be used for all validations
    Timestamp now = dbService.getCurrentTime();

    for (FeatureCounts counts : featureCounts) {
      FeatureRequest request =
          new FeatureRequest(counts.getFeatureName(), counts.getFeatureVersion(), counts.getFeatureCount());
      // Lookup the feature do not worry about catching errors here.
      FeatureLookupResult lookupResult = dbFinder.findFeatures(instance, request, now, false);
      try {
        if (lookupResult.isNotFound()) {
          // Cannot find the feature. Add shortfall and continue.
          shortfalls.add(request);

          continue;
        }
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }

      List<FeatureHolder> featureInfos = lookupResult.getFeatureHolders();
      long countNeeded = counts.getFeatureCount();

      for (FeatureHolder holder : featureInfos) {
        GlsFeature feature = holder.getFeature();

        try {
          if (feature.isMetered()) {
            // If we have a metered feature, we cannot limit it.
            shortfalls.add(request);

            break;
          }
        }
        catch (FlxException exc) {
          throw collectError(exc);
        }

        // Determines how much of the feature is needed
        long featureNeeded;

        try {
          if (feature.isUncounted()) {
            // Can't limit uncounted features.
            featureNeeded = countNeeded;
          }
          else {
            featureNeeded = Math.min(feature.getFeatureCount(), countNeeded);
          }
        }
        catch (FlxException exc) {
          throw collectError(exc);
        }

        countNeeded -= featureNeeded;

        if (countNeeded == 0) {
          break;
        }
      }

      try {
        if (countNeeded != 0) {
          // If we still need some but couldn't find it... add the shortfall.
          request.setFeatureCount(countNeeded);

          shortfalls.add(request);
        }
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }
    }

    // Return the shortfalls to the caller
    return shortfalls;
  }

  /**
   * Releases all of the reservations associated with the given instance.
   *
   * @param instance the instance to process on
   * @param reason the information about the command kicking this off
   * @throws FlxException on database error or ReservationShortfallException if
   *                        shortfalls remain after release
   */
  @Override
  public void releaseReservations(GlsServerInstance instance, String reason) throws FlxException {
    // Determine the current shortfalls...
    List<FeatureResult> shortfalls = collectShortfalls(instance);

    if (!shortfalls.isEmpty()) {
      // Shortfalls exist... disable entries until all shortfalls are reconciled
      disableEntries(instance, shortfalls, reason);

      // Collect new shortfalls
      shortfalls = collectShortfalls(instance);

      try {
        if (!shortfalls.isEmpty()) {
          // The shortfalls still exist after the entries are disabled.
          // Throw an error.
          throw new ReservationShortfallException(decrypt(7092, -16546));
        }
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }
    }

    // Reset all assigned counts prior to recalculation phase
    resetAssignedCounts(instance);

    // Recalculate the references to reflect the remaining reservation entries...
    recalculateReservations(instance);

    // Record the release type and timestamp.
    instance.setLastReservationTime(dbService.getCurrentTime().getMilliseconds());

    // Save back state of the server instance since some items were updated.
    dbService.updateServerInstance(instance);
  }

  /**
   * Disables the given list of entries, updating the assigned count.
   * This call updates the database rows' state and such to DISABLED.
   * This call does NOT reallocate!
   *
   * @param instance the instance to process
   * @param shortfalls the list of short features
   * @param commandInfo string to add to log info
   */
  private void disableEntries(GlsServerInstance instance, List<FeatureResult> shortfalls,
      String commandInfo) throws ReservationShortfallException {
    StringBuilder shortfallStrBldr = new StringBuilder();

    for (FeatureResult shortfall : shortfalls) {
      long countRemaining = shortfall.getFeatureCount();
      List<GlsReservationEntry> candidateEntries =
          reservationDbService.findEntriesByFeature(instance, shortfall.getFeatureName(), shortfall.getFeatureVersion());

      for (GlsReservationEntry candidateEntry : candidateEntries) {
        try {
          if (candidateEntry.getState() == ReservationEntryState.DISABLED) {
            // Not of interest to us. Already disabled.
            continue;
          }

          countRemaining -= candidateEntry.getFeatureCount();
          candidateEntry.setState(ReservationEntryState.DISABLED);

          // Add to logging string
          String reservGroupName = candidateEntry.getReservation().getGroup().getName();
          Long reservGroupId = candidateEntry.getReservation().getGroup().getId();

          shortfallStrBldr.append(decrypt(7089, -24119));

          if (reservGroupName != null) {
            shortfallStrBldr.append('"');
            shortfallStrBldr.append(reservGroupName);
            shortfallStrBldr.append(decrypt(7095, 22520));
            shortfallStrBldr.append(reservGroupId);
            shortfallStrBldr.append(' ');
          }

          shortfallStrBldr.append(candidateEntry.getReservation().getHostId());
          shortfallStrBldr.append(' ');
          shortfallStrBldr.append(candidateEntry.getFeatureName());
          shortfallStrBldr.append(' ');
          shortfallStrBldr.append(candidateEntry.getFeatureVersion());
          shortfallStrBldr.append(' ');
          shortfallStrBldr.append(candidateEntry.getFeatureCount());
          shortfallStrBldr.append(')');
        }
        catch (ReservationShortfallException exc) {
          throw collectError(exc);
        }

        try {
          if (countRemaining <= 0) {
            // Disabled enough to make up for this shortfall.
            break;
          }
        }
        catch (ReservationShortfallException exc) {
          throw collectError(exc);
        }
      }

      try {
        if (countRemaining > 0) {
          // Unable to find enough entries to disable?
          throw new ReservationShortfallException(decrypt(7083, 23695));
        }
      }
      catch (ReservationShortfallException exc) {
        throw collectError(exc);
      }
    }

    logger.fmtInfo(decrypt(7077, -32680), new Object[]{commandInfo, shortfallStrBldr});
  }

  /**
   * Resets all ReservationEntry assigned counts to zero.
   *
   * @param instance the instance
   */
  private void resetAssignedCounts(GlsServerInstance instance) {
    List<GlsReservationGroup> groups = reservationDbService.getReservationGroups(instance);

    for (GlsReservationGroup group : groups) {
      for (GlsReservation reservation : group.getReservations()) {
        for (GlsReservationEntry entry : reservation.getReservationEntries()) {
          entry.setAssignedCount(0L);
          entry.setSecondary(false);

          dbService.updateReservationEntry(entry);
        }
      }
    }
  }

  /**
   * Moves all currently reserved features back into the available pool as unassigned reserved.
   *
   * @param instance to retrieve features from
   * @throws FlxException on error
   */
  private void releaseReservedFeatures(GlsServerInstance instance) throws FlxException {
    List<GlsFeature> features = dbService.getFeatures(instance, FeatureKind.NORMAL_FEATURE);

    for (GlsFeature feature : features) {
      try {
        if (feature.getAssignedReserved() > 0) {
          feature.setUnassignedReserved(feature.getUnassignedReserved() + feature.getAssignedReserved());
          feature.setAssignedReserved(0L);

          dbService.updateFeature(feature);
        }
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }
    }

    // Reset all assigned counts prior to recalculation phase
    resetAssignedCounts(instance);

    // Record the release type and timestamp.
    instance.setLastReservationTime(dbService.getCurrentTime().getMilliseconds());

    // Save back state of the server instance since some items were updated.
    dbService.updateServerInstance(instance);
  }

  /**
   * The method for taking control of the service instance.
   *
   * @param instance the instance
   * @return true if got control, otherwise false
   */
  public boolean acquireInstance(GlsServerInstance instance) {
    return acquireInstance(instance.getServerInstanceId());
  }

  /**
   * The method for taking control of a service instance.
   *
   * @param instanceID the instance id
   * @return true if got control, otherwise false
   */
  public boolean acquireInstance(String instanceID) {
    logger.debug(decrypt(7088, -17969));

    AtomicBoolean isBusy =
        activeInstances.computeIfAbsent(instanceID, s -> new AtomicBoolean(false));

    return isBusy.compareAndSet(false, true);
  }

  /**
   * The method for checking if an instance is being managed already.
   *
   * @param instance the instance
   * @return true if the instance is busy being managed, otherwise false
   */
  @Override
  public boolean isInstanceBusy(GlsServerInstance instance) {
    return isInstanceBusy(instance.getServerInstanceId());
  }

  /**
   * The method for checking if an instance is being managed already.
   *
   * @param instanceID the instance id
   * @return true if the instance is busy being managed, otherwise false
   */
  public boolean isInstanceBusy(String instanceID) {
    AtomicBoolean isBusy =
        activeInstances.computeIfAbsent(instanceID, s -> new AtomicBoolean(false));

    return isBusy.get();
  }

  /**
   * The method for releasing control of the service instance.
   *
   * @param instance the instance
   */
  public void releaseInstance(GlsServerInstance instance) {
    releaseInstance(instance.getServerInstanceId());
  }

  /**
   * The method for releasing control of the service instance.
   *
   * @param instanceID the instance id
   */
  public void releaseInstance(String instanceID) {
    logger.debug(decrypt(7078, -31986));

    AtomicBoolean isBusy =
        activeInstances.computeIfAbsent(instanceID, s -> new AtomicBoolean(false));

    isBusy.set(false);
  }

  /**
   * Drops the busy state kept for the given instance.
   *
   * @param instance the instance
   */
  public void forgetInstance(GlsServerInstance instance) {
    activeInstances.remove(instance.getServerInstanceId());
  }

  /**
   * Validates that the entries currently associated with the instance are still valid and
   * provides recourse for the case where a feature is now under-licensed.
   *
   * @param instance the instance to process
   * @param reason the information about the command kicking this off
   * @throws FlxException on error
   */
  @LicensingTransaction
  public void validateReservations(GlsServerInstance instance, String reason) throws FlxException {
    // Releases any over-allotment and re-balances...
    releaseReservations(instance, reason);

    // Save any changes to the server instance (ReservationService release may alter server).
    dbService.updateServerInstance(instance);
  }

  /**
   * Implementation of the 'addReservationGroup' method of ReservationService.
   *
   * @param instance the instance to process
   * @param rgroup the reservation group to be added
   * @return outcome if succeeded, ReservationException otherwise
   * @throws FlxException on error
   */
  @LicensingTransaction
  public ReservationOutcome addReservationGroup(GlsServerInstance instance, GlsReservationGroup rgroup)
      throws FlxException {
    OutcomeTracker outcome = new OutcomeTracker(instance);

    // Validate the group.
    validateGroup(rgroup, outcome);

    try {
      if (outcome.getStatus() == ReservationStatus.SUCCESS) {
        // Combine duplicate entries
        for (GlsReservation reservation : rgroup.getReservations()) {
          reservation.setReservationEntries(
              mergeDuplicateEntries(reservation.getReservationEntries(), reservation.getHostId()));
        }
        // Now process the group.
        Timestamp now = dbService.getCurrentTime();
        GlsPartition partition = partitioningService.getPartition(instance);

        reserveGroup(rgroup, outcome, now, partition);

        if (outcome.getStatus() == ReservationStatus.SUCCESS) {
          // Ensure that we won't have a duplicate when we're done.
          checkDuplicateHosts(instance, rgroup);

          // Successful so enable entries.
          for (GlsReservation reservation : rgroup.getReservations()) {
            for (GlsReservationEntry entry : reservation.getReservationEntries()) {
              entry.setState(ReservationEntryState.ENABLED);
              entry.setReservationGroupName(rgroup.getName());
            }
          }

          Long id = reservationDbService.saveReservationGroup(rgroup);

          partitioningService.savePartition(partition);
          outcome.recordId(id);

          // Let's remove any reserved features to force them all back to Unassigned.
          releaseReservedFeatures(instance);

          return outcome;
        }
      }
    }
    catch (FlxException exc) {
      throw collectError(exc);
    }

    logger.error(decrypt(7094, 28128) + outcome.toString());

    throw new ReservationException(decrypt(7073, -14161),
        new Object[]{outcome.toString()});
  }

  /**
   * Checks for duplicate host IDs.
   *
   * @param instance the server instance to process
   * @param group the group to check
   */
  private void checkDuplicateHosts(GlsServerInstance instance, GlsReservationGroup group)
      throws FlxException {
    Set<GlsHostid> hostids = new HashSet<>();
    GlsReservation existingReservation;

    for (GlsReservation reservation : group.getReservations()) {
      try {
        if (hostids.contains(reservation.getHostId())) {
          logger.error(decrypt(7084, 21953) + reservation.getHostId());

          throw new ReservationException(decrypt(7073, -14161), new Object[]{decrypt(7098, -28192) +
              reservation.getHostId()});
        }
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }

      hostids.add(reservation.getHostId());

      existingReservation = reservationDbService.findReservationByHostid(instance, reservation.getHostId());

      try {
        if (existingReservation != null) {
          logger.error(decrypt(7075, 22723) +
                       existingReservation.getGroup().getId());

          throw new ReservationException(decrypt(7073, -14161), new Object[]{decrypt(7086, -411) +
              existingReservation.getGroup().getId()});
        }
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }
    }
  }

  /**
   * Verify that the hostId is not in use by any reservation.
   *
   * @param instance the server instance to process
   * @param group the reservation group currently being added to
   * @param hostId the host id to check
   * @throws FlxException on error
   */

  private void verifyHostReservation(GlsServerInstance instance, GlsReservationGroup group, GlsHostid hostId)
      throws FlxException {
    GlsReservation existingReservation = reservationDbService.findReservationByHostid(instance, hostId);

    try {
      if (existingReservation == null) {
        // Host not used, it's all good.
        return;
      }
      else if (existingReservation.getGroup().equals(group)) {
        // The host id already has a reservation in this group.
        logger.error(decrypt(7085, 5313));

        throw new ReservationException(decrypt(7073, -14161), new Object[]{decrypt(7090, -4101)});
      }
    }
    catch (FlxException exc) {
      throw collectError(exc);
    }

    try {
      logger.error(decrypt(7099, -30757) +
                   existingReservation.getGroup().getId());

      throw new ReservationException(decrypt(7073, -14161), new Object[]{decrypt(7072, 17355) +
          existingReservation.getGroup().getId()});

    }
    catch (FlxException exc) {
      throw collectError(exc);
    }

  }

  /**
   * Adds the given reservation to the given group.
   *
   * @param instance the instance to process
   * @param group the reservation group into which the reservation will
   *        be added
   * @param newReservation the new reservation
   * @return outcome if succeeded, ReservationException otherwise
   * @throws FlxException on error
   */
  @LicensingTransaction
  public ReservationOutcome addReservation(GlsServerInstance instance,
      GlsReservationGroup group, GlsReservation newReservation) throws FlxException {
    // First we have to verify that the hostid is not in use.
    verifyHostReservation(instance, group, newReservation.getHostId());

    OutcomeTracker outcome = new OutcomeTracker(instance);

    // Validate the reservation.
    validateReservation(instance, newReservation, outcome);

    try {
      if (outcome.getStatus() == ReservationStatus.SUCCESS) {
        // Proceed.
        Timestamp now = dbService.getCurrentTime();
        GlsPartition partition = partitioningService.getPartition(instance);

        reserveReservation(newReservation, outcome, now, partition);

        if (outcome.getStatus() == ReservationStatus.SUCCESS) {
          // Successful so merge duplicates, set to enabled and save.
          newReservation.setReservationEntries(
              mergeDuplicateEntries(newReservation.getReservationEntries(), newReservation.getHostId()));

          for (GlsReservationEntry entry : newReservation.getReservationEntries()) {
            entry.setState(ReservationEntryState.ENABLED);
            entry.setReservationGroupName(group.getName());
          }

          group.addReservation(newReservation);

          reservationDbService.saveReservation(newReservation);
          reservationDbService.saveReservationGroup(group);
          partitioningService.savePartition(partition);

          // Let's remove any reserved features to force them all back to Unassigned.
          releaseReservedFeatures(instance);

          outcome.recordId(newReservation.getId());
        }
      }
    }
    catch (FlxException exc) {
      throw collectError(exc);
    }

    try {
      if (outcome.getStatus() != ReservationStatus.SUCCESS) {
        logger.error(decrypt(7094, 28128) + outcome);

        throw new ReservationException(decrypt(7073, -14161),
            new Object[]{outcome.toString()});
      }
    }
    catch (FlxException exc) {
      throw collectError(exc);
    }

    return outcome;
  }

  /**
   * Adds the given reservation entries to the existing reservation.
   *
   * @param instance the instance on which to add the reservations
   * @param reservation the existing reservation on which the entries will be updated
   * @param newEntries the list of reservation entries to be updated
   * @param ipAddress the address of the caller
   * @return outcome if succeeded, ReservationException otherwise
   * @throws FlxException on error
   */
  @LicensingTransaction
  public ReservationOutcome addReservationEntries(GlsServerInstance instance, GlsReservation reservation,
      List<GlsReservationEntry> newEntries, String ipAddress) throws FlxException {

    OutcomeTracker outcome = new OutcomeTracker(instance);
    Timestamp now = dbService.getCurrentTime();
    GlsPartition partition = partitioningService.getPartition(instance);

    for (GlsReservationEntry entry : newEntries) {
      try {
        // We have one or more entries to add to the existing reservation.
        // Before checking them individually, assign the reservation.
        entry.addRelationship(reservation);
        // Validate each entry then reserve them.
        validateEntry(entry, null, outcome);

        if (outcome.getStatus() == ReservationStatus.SUCCESS) {
          reserveEntry(entry, outcome, now, partition);
        }

        if (outcome.getStatus() != ReservationStatus.SUCCESS) {
          logger.error(decrypt(7094, 28128) + outcome);

          throw new ReservationException(decrypt(7073, -14161),
              new Object[]{outcome.toString()});
        }
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }
    }

    // Successfully validated and reserved... We can continue.
    // Now merge the list with the reservation.
    List<GlsReservationEntry> finalEntries = mergeEntries(
        reservation.getReservationEntries(), newEntries, reservation.getHostId());

    // Only the uniquely new entries are added to the reservation.
    reservation.getReservationEntries().addAll(finalEntries);
    // Successful so enabled and save.
    for (GlsReservationEntry entry : finalEntries) {

      try {
        entry.setState(ReservationEntryState.ENABLED);
        entry.setReservationGroupName(reservation.getGroup().getName());
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }
    }

    reservationDbService.saveReservation(reservation);
    partitioningService.savePartition(partition);

    // Let's remove any reserved features to force them all back to Unassigned.
    releaseReservedFeatures(instance);

    outcome.recordId(reservation.getId());

    return outcome;
  }

  /**
   * Deletes all the reservation groups for a given instance.
   *
   * @param instance the server instance to process
   * @throws FlxException on error
   */
  @LicensingTransaction
  public void deleteAllReservationGroups(GlsServerInstance instance) throws FlxException {

    List<GlsReservationGroup> allGroups = reservationDbService.getReservationGroups(instance);

    for (GlsReservationGroup group : allGroups) {
      try {
        // First delete all reservations/entries in the group.
        reservationDbService.deleteReservationGroup(group);
      }
      catch (FlxException exc) {
        throw collectError(exc);
      }
    }

    // Now ensure any feature counts are removed and everything is back to normal.
    // Recalculate to remove any associations that were deleted along with the reservations.
    releaseReservations(instance, "");
    dbService.updateServerInstance(instance);
  }

  /**
   * Deletes a reservation group from a given instance.
   *
   * @param instance the server instance to process
   * @param rGroup the reservation group to remove
   * @throws FlxException on error
   */
  @LicensingTransaction
  public GlsServerInstance deleteReservationGroup(GlsServerInstance instance, GlsReservationGroup rGroup)
      throws FlxException {

    // First delete all reservations/entries in the group.
    reservationDbService.deleteReservationGroup(rGroup);

    // Now ensure any feature counts are removed and everything is back to normal.
    // Recalculate to remove any associations that were deleted along with the reservations.
    releaseReservations(instance, "");

    return dbService.saveServerInstance(instance);
  }

  /**
   * Deletes a reservation from a given instance.
   *
   * @param instance the server instance to process
   * @param reservation the reservation to remove
   * @throws FlxException on error
   */
  @LicensingTransaction
  public void deleteReservation(GlsServerInstance instance, GlsReservation reservation)
      throws FlxException {

    // First delete all entries in the reservation.
    GlsReservationGroup rGroup = reservation.getGroup();

    rGroup.getReservations().remove(reservation);

    reservationDbService.deleteReservation(reservation);
    reservationDbService.saveReservationGroup(rGroup);

    // Now ensure any feature counts are removed and everything is back to normal.
    // Recalculate to remove any associations that were deleted along with the reservations.
    releaseReservations(instance, "");
    dbService.updateServerInstance(instance);
  }

  /**
   * Deletes a reservation entry from a given instance.
   *
   * @param instance the server instance to process
   * @param reservationEntry the reservation entry to remove
   * @throws FlxException on error
   */
  @LicensingTransaction
  public void deleteReservationEntry(GlsServerInstance instance, GlsReservationEntry reservationEntry)
      throws FlxException {

    // First delete the entry within it's reservation.
    GlsReservation reservation = reservationEntry.getReservation();

    reservation.getReservationEntries().remove(reservationEntry);

    reservationDbService.deleteReservationEntry(reservationEntry);
    reservationDbService.saveReservation(reservation);

    // Now ensure any feature counts are removed and everything is back to normal.
    // Recalculate to remove any associations that were deleted along with the reservation.
    releaseReservations(instance, "");
    dbService.updateServerInstance(instance);
  }

  /**
   * Enables or Disables a reservation Entry
   *
   * @param instance the instance
   * @param entry the reservation Entry
   * @param newState the new state
   * @throws FlxException on error
   */
  @LicensingTransaction
  public ReservationOutcome setReservationEntryState(GlsServerInstance instance, GlsReservationEntry entry,
      ReservationEntryState newState) throws FlxException {

    OutcomeTracker outcome = new OutcomeTracker(instance);
    Timestamp now = dbService.getCurrentTime();

    try {
      if (entry.getState() == newState) {
        // The states are the same. Nothing to do.
        outcome.recordId(entry.getId());

        String entryStateStr = (newState == ReservationEntryState.ENABLED) ? decrypt(7097, -2816) : decrypt(7091, -22447);
        logger.warn(decrypt(7087, -20661) + entryStateStr);

        return outcome;
      }
    }
    catch (FlxException exc) {
      throw collectError(exc);
    }

    GlsPartition partition = partitioningService.getPartition(instance);

    try {
      if (newState == ReservationEntryState.ENABLED) {
        // Enable.
        reserveEntry(entry, outcome, now, partition);

        if (outcome.getStatus() != ReservationStatus.SUCCESS) {
          // Could not reserve the reservation entry.
          logger.error(decrypt(7074, 11605) + outcome.toString());

          throw new ReservationException(decrypt(7103, -13777),
              new Object[]{outcome.toString()});
        }

        entry.setState(ReservationEntryState.ENABLED);
      }
      else {
        // Disable.
        entry.setState(ReservationEntryState.DISABLED);
      }
    }
    catch (FlxException exc) {
      throw collectError(exc);
    }

    reservationDbService.saveReservationEntry(entry);
    partitioningService.savePartition(partition);

    // Now ensure any feature counts are removed and everything is back to normal.
    // Recalculate to remove any associations that were deleted along with the group.
    releaseReservations(instance, "");
    dbService.updateServerInstance(instance);
    outcome.recordId(entry.getId());

    return outcome;
  }

  /**
   * Recalculates all reservations for the specified instance to rebuild state for partitioning.  This is
   * necessary after partitioning is directly done.
   *
   * @param instance the instance
   */
  public void recalculateReservations(GlsServerInstance instance) {
    GlsPartition partition = partitioningService.getPartition(instance);

    // Step 1: Clear the reservations.
    clearReservedCounts(instance);

    // Step 2: Recalculate
    updateReservedCounts(reservationDbService.findReservationEntries(instance), partition);

    partitioningService.savePartition(partition);
  }

  /**
   * Clears all the reserved counts in a partition.
   *
   * @param instance the instance to process
   */
  public void clearReservedCounts(GlsServerInstance instance) {
    // Get the current partition
    GlsPartition partition = partitioningService.getPartition(instance);

    // Clear slices
    for (GlsFeatureSlice slice : partition.getActiveFeatureSlices()) {
      slice.setReserved(0L);
    }

    partitioningService.savePartition(partition);
  }

  /**
   * Updates the ReservedCounts in the PoolFeatures based on their ownership by
   * ReservationEntires.
   *
   * @param entries the reservation entries
   * @param partition the partition to use
   */
  private void updateReservedCounts(List<GlsReservationEntry> entries, GlsPartition partition) {
    for (GlsReservationEntry rEntry : entries) {
      String featureName = rEntry.getFeatureName();
      String featureVersion = rEntry.getFeatureVersion();
      long countNeeded = rEntry.getFeatureCount();

      // Find matching slices that have the same feature name and a version
      // that is >= the version we are looking for
      List<GlsFeatureSlice> slices = findMatchingSlices(partition.getActiveFeatureSlices(),
          featureName, featureVersion);

      for (GlsFeatureSlice slice : slices) {
        if (countNeeded > 0) {
          // At the very least... we grab what we can for this rEntry.
          long avail = slice.getSlice() - slice.getReserved();
          long take = Math.min(avail, countNeeded);

          slice.adjustReserved(take);
          countNeeded -= take;
        }
        else {
          // We're done with this reservation.
          break;
        }
      }
    }
  }

  /**
   * Reserves from the provided slice.
   *
   * @param slice the slice
   * @param count the nominal count
   * @return the count still needed
   */
  long reserveFromSlice(GlsFeatureSlice slice, long count) {
    if (count > 0) {
      // At the very least... we grab what we can for this rEntry.
      long avail = slice.getSlice() - slice.getReserved();
      long take = Math.min(avail, count);

      slice.adjustReserved(take);

      count -= take;
    }

    return count;
  }

  /**
   * Finds a list of slices that have started, match the given name and
   * whose versions are at or above the specified version. The list is ordered
   * by the slice order, then by expiration date.
   *
   * @param slices the slices to search upon
   * @param featureName the feature name to search for
   * @param version the version of the feature to find
   * @return the matching slices
   */
  private List<GlsFeatureSlice> findMatchingSlices(List<GlsFeatureSlice> slices,
      String featureName, String version) {
    if ((slices == null) || slices.isEmpty()) {
      return Collections.emptyList();
    }

    Date nowDate = new Date();

    return slices.stream()
        .filter(s -> s.getFeature().hasStarted(nowDate, serviceConfiguration.getStartTimeOption(s.getPartition().getInstance())))
        .filter(s -> s.getFeatureName().equals(featureName))
        .filter(s -> Feature.compareVersions(s.getFeatureVersion(), version) >= 0)
        .sorted(GlsFeatureSlice.ORDER_COMPARATOR.
                 thenComparing(Comparator.comparing(GlsFeatureSlice::getFeatureExpiry)))
        .collect(Collectors.toList());
  }

  private static <T extends FlxException> T collectError(T FlxxEx) {
      return FlxxEx;
  }

  /**
   * Decodes the message string with the given id.
   *
   * @param id the string id
   * @param seed the decoding seed
   * @return the decoded string
   */
  private static String decrypt(int id, int seed) {
    int index = (id ^ 0x1bb7) & 0xffff;

    if (decryptedStrings[index] == null) {
      char[] chars = encryptedStrings[index].toCharArray();
      int key;

      switch (chars[0] & 0xff) {
        case 0: key = 244; break;
        case 1: key = 235; break;
        case 2: key = 5; break;
        case 3: key = 86; break;
        case 4: key = 44; break;
        case 5: key = 187; break;
        case 6: key = 9; break;
        case 7: key = 216; break;
        case 8: key = 167; break;
        case 9: key = 2; break;
        case 10: key = 185; break;
        case 11: key = 191; break;
        case 12: key = 29; break;
        case 13: key = 28; break;
        case 14: key = 17; break;
        case 15: key = 50; break;
        case 16: key = 129; break;
        case 17: key = 77; break;
        case 18: key = 81; break;
        case 19: key = 25; break;
        case 20: key = 127; break;
        case 21: key = 237; break;
        case 22: key = 144; break;
        case 23: key = 103; break;
        case 24: key = 35; break;
        case 25: key = 113; break;
        case 26: key = 254; break;
        case 27: key = 47; break;
        case 28: key = 20; break;
        case 29: key = 101; break;
        case 30: key = 184; break;
        case 31: key = 255; break;
        case 32: key = 219; break;
        case 33: key = 228; break;
        case 34: key = 153; break;
        case 35: key = 178; break;
        case 36: key = 151; break;
        case 37: key = 197; break;
        case 38: key = 234; break;
        case 39: key = 134; break;
        case 40: key = 123; break;
        case 41: key = 22; break;
        case 42: key = 155; break;
        case 43: key = 211; break;
        case 44: key = 116; break;
        case 45: key = 90; break;
        case 46: key = 8; break;
        case 47: key = 249; break;
        case 48: key = 128; break;
        case 49: key = 162; break;
        case 50: key = 73; break;
        case 51: key = 154; break;
        case 52: key = 110; break;
        case 53: key = 18; break;
        case 54: key = 7; break;
        case 55: key = 152; break;
        case 56: key = 135; break;
        case 57: key = 36; break;
        case 58: key = 60; break;
        case 59: key = 48; break;
        case 60: key = 221; break;
        case 61: key = 108; break;
        case 62: key = 222; break;
        case 63: key = 253; break;
        case 64: key = 49; break;
        case 65: key = 58; break;
        case 66: key = 59; break;
        case 67: key = 34; break;
        case 68: key = 141; break;
        case 69: key = 169; break;
        case 70: key = 120; break;
        case 71: key = 6; break;
        case 72: key = 158; break;
        case 73: key = 199; break;
        case 74: key = 80; break;
        case 75: key = 194; break;
        case 76: key = 15; break;
        case 77: key = 159; break;
        case 78: key = 193; break;
        case 79: key = 55; break;
        case 80: key = 107; break;
        case 81: key = 74; break;
        case 82: key = 0; break;
        case 83: key = 21; break;
        case 84: key = 64; break;
        case 85: key = 12; break;
        case 86: key = 31; break;
        case 87: key = 143; break;
        case 88: key = 13; break;
        case 89: key = 27; break;
        case 90: key = 4; break;
        case 91: key = 87; break;
        case 92: key = 241; break;
        case 93: key = 54; break;
        case 94: key = 208; break;
        case 95: key = 209; break;
        case 96: key = 69; break;
        case 97: key = 238; break;
        case 98: key = 204; break;
        case 99: key = 3; break;
        case 100: key = 252; break;
        case 101: key = 229; break;
        case 102: key = 102; break;
        case 103: key = 119; break;
        case 104: key = 24; break;
        case 105: key = 46; break;
        case 106: key = 182; break;
        case 107: key = 67; break;
        case 108: key = 180; break;
        case 109: key = 177; break;
        case 110: key = 14; break;
        case 111: key = 39; break;
        case 112: key = 203; break;
        case 113: key = 100; break;
        case 114: key = 66; break;
        case 115: key = 206; break;
        case 116: key = 213; break;
        case 117: key = 56; break;
        case 118: key = 215; break;
        case 119: key = 200; break;
        case 120: key = 125; break;
        case 121: key = 16; break;
        case 122: key = 23; break;
        case 123: key = 76; break;
        case 124: key = 37; break;
        case 125: key = 149; break;
        case 126: key = 118; break;
        case 127: key = 148; break;
        case 128: key = 150; break;
        case 129: key = 248; break;
        case 130: key = 190; break;
        case 131: key = 32; break;
        case 132: key = 251; break;
        case 133: key = 245; break;
        case 134: key = 186; break;
        case 135: key = 65; break;
        case 136: key = 111; break;
        case 137: key = 97; break;
        case 138: key = 196; break;
        case 139: key = 198; break;
        case 140: key = 207; break;
        case 141: key = 227; break;
        case 142: key = 246; break;
        case 143: key = 11; break;
        case 144: key = 224; break;
        case 145: key = 61; break;
        case 146: key = 174; break;
        case 147: key = 10; break;
        case 148: key = 171; break;
        case 149: key = 231; break;
        case 150: key = 183; break;
        case 151: key = 38; break;
        case 152: key = 212; break;
        case 153: key = 243; break;
        case 154: key = 33; break;
        case 155: key = 94; break;
        case 156: key = 51; break;
        case 157: key = 236; break;
        case 158: key = 99; break;
        case 159: key = 140; break;
        case 160: key = 214; break;
        case 161: key = 78; break;
        case 162: key = 96; break;
        case 163: key = 164; break;
        case 164: key = 57; break;
        case 165: key = 145; break;
        case 166: key = 104; break;
        case 167: key = 250; break;
        case 168: key = 223; break;
        case 169: key = 109; break;
        case 170: key = 121; break;
        case 171: key = 72; break;
        case 172: key = 232; break;
        case 173: key = 175; break;
        case 174: key = 126; break;
        case 175: key = 166; break;
        case 176: key = 26; break;
        case 177: key = 173; break;
        case 178: key = 218; break;
        case 179: key = 210; break;
        case 180: key = 239; break;
        case 181: key = 233; break;
        case 182: key = 82; break;
        case 183: key = 170; break;
        case 184: key = 201; break;
        case 185: key = 163; break;
        case 186: key = 115; break;
        case 187: key = 93; break;
        case 188: key = 195; break;
        case 189: key = 122; break;
        case 190: key = 1; break;
        case 191: key = 114; break;
        case 192: key = 181; break;
        case 193: key = 133; break;
        case 194: key = 131; break;
        case 195: key = 202; break;
        case 196: key = 52; break;
        case 197: key = 83; break;
        case 198: key = 130; break;
        case 199: key = 42; break;
        case 200: key = 192; break;
        case 201: key = 71; break;
        case 202: key = 136; break;
        case 203: key = 84; break;
        case 204: key = 40; break;
        case 205: key = 147; break;
        case 206: key = 205; break;
        case 207: key = 75; break;
        case 208: key = 217; break;
        case 209: key = 79; break;
        case 210: key = 43; break;
        case 211: key = 70; break;
        case 212: key = 139; break;
        case 213: key = 189; break;
        case 214: key = 19; break;
        case 215: key = 91; break;
        case 216: key = 63; break;
        case 217: key = 68; break;
        case 218: key = 95; break;
        case 219: key = 157; break;
        case 220: key = 188; break;
        case 221: key = 88; break;
        case 222: key = 124; break;
        case 223: key = 45; break;
        case 224: key = 161; break;
        case 225: key = 242; break;
        case 226: key = 172; break;
        case 227: key = 142; break;
        case 228: key = 226; break;
        case 229: key = 240; break;
        case 230: key = 156; break;
        case 231: key = 106; break;
        case 232: key = 179; break;
        case 233: key = 137; break;
        case 234: key = 30; break;
        case 235: key = 62; break;
        case 236: key = 225; break;
        case 237: key = 41; break;
        case 238: key = 98; break;
        case 239: key = 247; break;
        case 240: key = 176; break;
        case 241: key = 132; break;
        case 242: key = 53; break;
        case 243: key = 138; break;
        case 244: key = 146; break;
        case 245: key = 85; break;
        case 246: key = 92; break;
        case 247: key = 105; break;
        case 248: key = 168; break;
        case 249: key = 89; break;
        case 250: key = 160; break;
        case 251: key = 117; break;
        case 252: key = 230; break;
        case 253: key = 112; break;
        case 254: key = 165; break;
        default: key = 220; break;
      }

      int evenKey = (seed & 0xff) - key;

      if (evenKey < 0) {
        evenKey += 256;
      }

      int oddKey = ((seed & 0xffff) >>> 8) - key;

      if (oddKey < 0) {
        oddKey += 256;
      }

      // Even and odd positions each use their own rolling key.
      for (int k = 0; k < chars.length; k++) {
        if (k % 2 == 0) {
          chars[k] = (char) (chars[k] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[k]) & 0xff;
        }
        else {
          chars[k] = (char) (chars[k] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[k]) & 0xff;
        }
      }

      decryptedStrings[index] = new String(chars).intern();
    }

    return decryptedStrings[index];
  }
}
