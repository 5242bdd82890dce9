package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.ReservationProcessingService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.licensing.FeatureRequest;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.ReservationEntryState;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reservation processing on the reservation entries kept through the {@link ReservationService}:
 * only enabled entries reserve counts; an entry's assigned count is the part of its count that
 * served clients hold.
 */
public class ReservationProcessingServiceBean implements ReservationProcessingService {

    /** Key of the count the entries reserve, not yet assigned. */
    public static final String RESERVED = "reserved";

    /** Key of the part of the reserved count held for the requesting host id. */
    public static final String REMAINING = "remaining";

    /** Key of the part of the reserved count held for the request's other host ids. */
    public static final String REQUESTED = "requested";

    /** Key of the free reserved count of the request's temporary host id. */
    public static final String TEMPORARY = "temporary";

    /** Key of the free reserved count of the request's permanent host id. */
    public static final String PERMANENT = "permanent";

    private static final FormatLogger log = FormatLogger.getLogger(ReservationProcessingServiceBean.class);

    private ReservationService reservationService;

    @Autowired
    public void setReservationService(ReservationService reservationService) {
        this.reservationService = reservationService;
    }

    @Override
    public List<GlsReservationEntry> findReservations(GlsServerInstance instance, List<FeatureRequest> featureRequests,
                                                      Collection<GlsHostid> hostIds) {
        List<GlsReservationEntry> found = new ArrayList<>();
        for (GlsHostid hostId : hostIds) {
            found.addAll(enabledEntries(instance, hostId));
        }
        if (featureRequests == null || featureRequests.isEmpty()) {
            return found;
        }
        return found.stream()
                .filter(e -> featureRequests.stream().anyMatch(r -> e.getFeatureName().equals(r.getFeatureName())))
                .collect(Collectors.toList());
    }

    @Override
    public List<GlsReservationEntry> getReservations(GlsServerInstance instance, GlsHostid hostId,
                                                     Optional<? extends GlsHostid> newHostId) {
        List<GlsReservationEntry> found = new ArrayList<>(enabledEntries(instance, hostId));
        if (newHostId.isPresent() && !newHostId.get().equals(hostId)) {
            found.addAll(enabledEntries(instance, newHostId.get()));
        }
        return found;
    }

    @Override
    public List<FeatureInfo> getReservedFeatures(List<GlsReservationEntry> reservations) {
        return reservations.stream()
                .map(e -> new FeatureInfo(e.getFeatureName(), e.getFeatureVersion(), e.getFeatureCount()))
                .collect(Collectors.toList());
    }

    /**
     * A positive count is assigned to the entries of the slice's feature up to their counts, in
     * list order; a negative count is taken back from their assigned counts.
     */
    @Override
    public List<GlsReservationEntry> adjustReservations(long count, GlsFeatureSlice slice,
                                                        List<GlsReservationEntry> reservations) {
        long remaining = Math.abs(count);
        for (GlsReservationEntry entry : reservations) {
            if (remaining == 0) {
                break;
            }
            if (!matches(entry, slice.getFeatureName(), slice.getFeatureVersion())) {
                continue;
            }
            long assigned = entry.getAssignedCount();
            long moved = count > 0 ? Math.min(remaining, entry.getFeatureCount() - assigned)
                    : Math.min(remaining, assigned);
            if (moved > 0) {
                entry.setAssignedCount(count > 0 ? assigned + moved : assigned - moved);
                remaining -= moved;
            }
        }
        if (remaining != 0) {
            log.fmtDebug("{0} of {1} not moved for {2}", remaining, count, slice.getFeatureName());
        }
        return reservations;
    }

    /**
     * The scope is not looked at: the entries given are those of the request's scope already.
     */
    @Override
    public Map<String, Long> getReservationCounts(String scope, GlsHostid hostId, String featureName,
                                                  String featureVersion, List<GlsReservationEntry> reservations) {
        long primary = 0;
        long secondary = 0;
        for (GlsReservationEntry entry : reservations) {
            if (!matches(entry, featureName, featureVersion)) {
                continue;
            }
            long free = Math.max(0, entry.getFeatureCount() - entry.getAssignedCount());
            if (hostId == null || hostId.equals(entry.getReservation().getHostId())) {
                primary += free;
            } else {
                secondary += free;
            }
        }
        Map<String, Long> counts = new HashMap<>();
        counts.put(RESERVED, primary + secondary);
        counts.put(REMAINING, primary);
        counts.put(REQUESTED, secondary);
        return counts;
    }

    @Override
    public Map<String, Long> getReservationCounts(GlsHostid temporary, GlsHostid permanent, String featureName,
                                                  String featureVersion, List<GlsReservationEntry> reservations) {
        Map<GlsHostid, Long> byHost = getReservationsByHost(temporary, permanent, featureName, featureVersion,
                reservations);
        Map<String, Long> counts = new HashMap<>();
        counts.put(TEMPORARY, byHost.getOrDefault(temporary, 0L));
        counts.put(PERMANENT, byHost.getOrDefault(permanent, 0L));
        return counts;
    }

    @Override
    public Map<GlsHostid, Long> getReservationsByHost(GlsHostid temporary, GlsHostid permanent, String featureName,
                                                      String featureVersion, List<GlsReservationEntry> reservations) {
        Map<GlsHostid, Long> counts = new HashMap<>();
        for (GlsReservationEntry entry : reservations) {
            GlsHostid host = entry.getReservation().getHostId();
            if (matches(entry, featureName, featureVersion) && (host.equals(temporary) || host.equals(permanent))) {
                counts.merge(host, Math.max(0, entry.getFeatureCount() - entry.getAssignedCount()), Long::sum);
            }
        }
        return counts;
    }

    private List<GlsReservationEntry> enabledEntries(GlsServerInstance instance, GlsHostid hostId) {
        GlsReservation reservation = hostId == null ? null : reservationService.findReservation(instance, hostId);
        if (reservation == null) {
            return new ArrayList<>();
        }
        return reservation.getReservationEntries().stream()
                .filter(e -> e.getState() == ReservationEntryState.ENABLED)
                .collect(Collectors.toList());
    }

    /**
     * An entry matches a feature of its name and of its version or a newer one.
     */
    private static boolean matches(GlsReservationEntry entry, String featureName, String featureVersion) {
        return entry.getFeatureName().equals(featureName)
                && Feature.compareVersions(featureVersion, entry.getFeatureVersion()) >= 0;
    }
}
