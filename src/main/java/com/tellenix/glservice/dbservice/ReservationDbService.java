/*
 * Gathers the database operations for reservation groups, reservations and reservation entries,
 * mostly by delegating to one Spring Data repository per entity, each injected through a setter.
 * save lets the entity call back into the typed save methods here. Beyond plain lookups, it finds
 * an entry by hostid and feature by scanning a reservation's entries, totals enabled entry counts
 * per feature name and version, and checks that an entry fetched by id belongs to the given
 * instance. The detach methods remove entries from the injected entity manager's persistence
 * context, so later changes to those objects are not flushed.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.entities.GlsReservationEntryEntity;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.persistence.FeatureCounts;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.ReservationSaveDispatcher;
import com.tellenix.glservice.repositories.GlsClientRepository;
import com.tellenix.glservice.repositories.GlsReservationEntryRepository;
import com.tellenix.glservice.repositories.GlsReservationGroupRepository;
import com.tellenix.glservice.repositories.GlsReservationRepository;
import com.tellenix.glservice.types.FeatureKey;
import com.tellenix.glservice.types.ReservationEntryState;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Mixin Service
 * - all Reservation related database operations
 */
public class ReservationDbService implements ReservationService {

    private GlsReservationGroupRepository reservationGroupRepository;
    private GlsReservationRepository reservationRepository;
    private GlsReservationEntryRepository reservationEntryRepository;
    private GlsClientRepository clientRepository;
    private PartitioningService partitioningService;

    /**
     * Container-managed entity manager, used only by the detach methods.
     */
    @PersistenceContext
    private EntityManager entityManager;


    @Autowired
    public void setPartitioningService(PartitioningService partitioningService) {
        this.partitioningService = partitioningService;
    }

    @Autowired
    public void setReservationRepository(GlsReservationRepository reservationRepository) {
        this.reservationRepository = reservationRepository;
    }

    @Autowired
    public void setReservationEntryRepository(GlsReservationEntryRepository reservationEntryRepository) {
        this.reservationEntryRepository = reservationEntryRepository;
    }

    @Autowired
    public void setReservationGroupRepository(GlsReservationGroupRepository reservationGroupRepository) {
        this.reservationGroupRepository = reservationGroupRepository;
    }

    @Autowired
    public void setClientRepository(GlsClientRepository clientRepository) {
        this.clientRepository = clientRepository;
    }

    @Override
    public Long save(final ReservationSaveDispatcher entity) {
        // The dispatcher decides what to save by calling back into this service, and whatever id
        // that call yields is returned.
        return entity.save(this);
    }

    @Override
    public Long saveReservationGroup(final GlsReservationGroup group) {
        // Uses the id of the object that save returns, since Spring Data may return a different
        // instance than the one passed in.
        return reservationGroupRepository.save(group).getId();
    }

    @Override
    public Long saveReservation(final GlsReservation reservation) {
        return reservationRepository.save(reservation).getId();
    }

    @Override
    public Long saveReservationEntry(final GlsReservationEntry reservationEntry) {
        return reservationEntryRepository.save(reservationEntry).getId();
    }

    /**
     * Saves each of the given entries in turn, as saveReservationEntry does.
     */
    @Override
    public void updateReservations(final List<GlsReservationEntry> entriesToSave) {
        for (GlsReservationEntry entry : entriesToSave) {
            saveReservationEntry(entry);
        }
    }

    public void removeEntry(GlsReservationEntry reservationEntry) {
        // The cast requires a GlsReservationEntryEntity; any other implementation throws
        // ClassCastException.
        entityManager.detach((GlsReservationEntryEntity)reservationEntry);
    }

    /**
     * Each entry is cast and detached in turn, as in detachEntry, so the list must hold only
     * GlsReservationEntryEntity objects.
     */
    public void detachEntries(@Nonnull List<GlsReservationEntry> reservationEntries) {
        Iterator<GlsReservationEntry> iterator = reservationEntries.iterator();
        while (iterator.hasNext()) {
            GlsReservationEntry reservationEntry = iterator.next();
            entityManager.detach((GlsReservationEntryEntity)reservationEntry);
        }
    }

    public GlsReservationGroup findGroupByName(final GlsServerInstance instance, final String reservationGroupName) {
        return reservationGroupRepository.findByNameAndInstance(reservationGroupName, instance);
    }

    public Page<GlsReservationGroup> findGroupsPage(final GlsServerInstance instance, Pageable pageParams) {
        return reservationGroupRepository.findReservationGroupPage(instance, pageParams);
    }

    @Override
    public List<GlsReservationGroup> findGroups(final GlsServerInstance instance) {
        return reservationGroupRepository.findByInstance(instance);
    }

    public GlsReservationGroup findGroupById(final GlsServerInstance instance, Long id) {
        return reservationGroupRepository.findByIdAndInstance(id, instance);
    }

    public GlsReservation findReservationById(final GlsServerInstance instance, Long id) {
        return reservationRepository.findByInstanceAndId(instance, id);
    }

    public GlsReservation findReservation(final GlsServerInstance instance, final GlsHostid hostId) {
        return reservationRepository.findFirstByInstanceAndHostid(instance, hostId);
    }

    public GlsReservationEntry findEntry(
        final GlsServerInstance instance,
        final GlsHostid hostid,
        final String featureName,
        final String featureVersion) {

        // A null hostid, name or version returns null before any query is made.
        if (hostid == null || featureName == null || featureVersion == null) {
            return null;
        }

        // Loads the hostid's reservation, then scans its entries in memory; with no reservation,
        // the result is null.
        GlsReservation reservation = findReservation(instance, hostid);


        if (reservation != null) {

            Iterator<GlsReservationEntry> iterator = reservation.getReservationEntries().iterator();
            while (iterator.hasNext()) {

                GlsReservationEntry entry = iterator.next();
                // Matching is by exact String equality on both name and version, with the entry's
                // values as the receiver, so an entry with a null name or version throws a
                // NullPointerException.
                if (entry.getFeatureName().equals(featureName) && entry.getFeatureVersion().equals(featureVersion)) {
                    return entry;
                }
            }
        }

        return null;

    }

    public List<GlsReservationEntry> findReservationEntries(GlsServerInstance instance, String name, String version) {
        return reservationEntryRepository.findReservationEntriesForFeature(instance, name, version);
    }

    public List<GlsReservationEntry> findEntriesByState(GlsServerInstance instance, ReservationEntryState state) {
        return reservationEntryRepository.findByInstanceAndState(instance, state);
    }

    public Set<GlsHostid> findHostids(GlsServerInstance instance) {
        return reservationRepository.findAllHostids(instance);
    }

    public void deleteReservationEntry(final GlsReservationEntry reservationEntry) {
        reservationEntryRepository.delete(reservationEntry);
    }

    public void deleteReservation(final GlsReservation reservation) {
        reservationRepository.delete(reservation);
    }

    @Override
    public void deleteReservationGroup(final GlsReservationGroup rGroup) {
        reservationGroupRepository.delete(rGroup);
    }

    public Page<GlsReservation> findReservationsPage(GlsReservationGroup group, Pageable pageParams) {
        return reservationRepository.findReservationsPage(group, pageParams);
    }

    public List<FeatureCounts> countFeatures(GlsReservationGroup rGroup) {
        Map<FeatureKey, FeatureCountRecord> featureCounts = new HashMap<>();
        // Double cast through the raw List type so the group's reservations can be iterated as
        // GlsReservation.
        Iterator<GlsReservation> iterator = ((List<GlsReservation>) (List) rGroup.getReservations()).iterator();
        while (iterator.hasNext()) {

            GlsReservation resv = iterator.next();
            List<GlsReservationEntry> entries = resv.getReservationEntries();
            accumulateCounts(entries, featureCounts);
        }

        // Entries come out in HashMap iteration order, which is not defined.
        return new ArrayList<FeatureCounts>(featureCounts.values());
    }

    /**
     * Only enabled entries are loaded, and accumulateCounts checks the state again, so non-enabled
     * rows never reach the totals.
     */
    public List<FeatureCounts> getFeatureCounts(final GlsServerInstance instance) {
        Map<FeatureKey, FeatureCountRecord> featureCounts = new HashMap<FeatureKey, FeatureCountRecord>();
        List<GlsReservationEntry> entries = findEntriesByState(instance, ReservationEntryState.ENABLED);
        accumulateCounts(entries, featureCounts);
        return new ArrayList<FeatureCounts>(featureCounts.values());
    }

    /**
     * Builds running totals keyed by feature name and version, ignoring any entry whose state is
     * not ENABLED.
     */
    private void accumulateCounts(List<GlsReservationEntry> entries, Map<FeatureKey, FeatureCountRecord> featureCounts) {
        Iterator<GlsReservationEntry> iterator = entries.iterator();

        while (iterator.hasNext()) {

            GlsReservationEntry entry = iterator.next();
            if (entry.getState() == ReservationEntryState.ENABLED) {
                FeatureKey nextKey = new FeatureKey(entry.getFeatureName(), entry.getFeatureVersion());
                if (featureCounts.containsKey(nextKey)) {
                    FeatureCountRecord feature = featureCounts.get(nextKey);
                    // Adds this entry's count to the existing total; for example, a total of 3
                    // plus an entry of 5 gives 8.
                    feature.setFeatureCount(feature.getFeatureCount() + entry.getFeatureCount());
                } else {
                    // The first enabled entry for a key seeds the total with a FeatureCountRecord
                    // built from that entry.
                    featureCounts.put(nextKey, new FeatureCountRecord(entry));
                }
            }
        }
    }

    public GlsReservationEntry findEntryById(final GlsServerInstance instance, Long id) {
        // Looks up by id alone, then returns null unless the entry's reservation belongs to the
        // given instance, so an id from another instance looks the same as a missing one.
        GlsReservationEntry entry = reservationEntryRepository.findById(id).orElse(null);
        if (entry != null && entry.getReservation().getInstance().equals(instance)) {
            return entry;
        } else {
            return null;
        }
    }

    public Page<GlsReservation> findGroupReservationsPage(final GlsServerInstance instance, GlsReservationGroup group, Pageable pageParams) {

        List<Long> ids = reservationEntryRepository.findDisabledReservations(group);
        // With no ids, an unpaged empty page is returned directly, and the paged repository query
        // is never run.
        if (ids.isEmpty()) {
            List<GlsReservation> empty = Collections.emptyList();
            return new PageImpl<GlsReservation>(empty);
        } else {
            return reservationRepository.findReservationsById(ids, pageParams);
        }

    }

    public boolean isHostIdAvailable(GlsServerInstance instance, GlsReservationGroup group, GlsHostid hostid) {
        // True only when the repository returns no ids for this instance, group and hostid.
        List<GlsHostid> ids = reservationRepository.findOtherHostidUse(instance, group, hostid);
        return ids.isEmpty();
    }

    /**
     * Each count runs its own repository query scoped to the instance, so the three figures are
     * read separately, not as one snapshot.
     */
    public long countReservationGroups(final GlsServerInstance instance) {
        return reservationGroupRepository.countReservationGroups(instance);
    }

    public long countReservations(final GlsServerInstance instance) {
        return reservationRepository.countReservations(instance);
    }

    public long countReservationEntries(final GlsServerInstance instance) {
        return reservationEntryRepository.countReservationEntries(instance);
    }

    public void releaseEntry(@Nonnull GlsReservationEntry entries) {
        reservationEntryRepository.detachUsage(entries);
    }

    public List<GlsReservationEntry> getAllReservationEntries(GlsServerInstance instance) {
        // Same as findEntriesByState with the ENABLED state.
        return findEntriesByState(instance, ReservationEntryState.ENABLED);
    }
}
