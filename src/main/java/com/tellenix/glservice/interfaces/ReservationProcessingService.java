package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.licensing.FeatureRequest;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Applies the reservations of a server instance to licensing requests: finds the reservation
 * entries of the requesting hosts and moves reserved counts as counts are served or returned.
 */
public interface ReservationProcessingService {

    /**
     * Return the reservation entries held for the hosts that match the requested features.
     *
     * @param instance the server instance
     * @param featureRequests the features requested, or null for all
     * @param hostIds the requesting host ids
     * @return the reservation entries
     */
    List<GlsReservationEntry> findReservations(GlsServerInstance instance, List<FeatureRequest> featureRequests,
                                               Collection<GlsHostid> hostIds);

    /**
     * Return the reservation entries held for a client's host id, and for its new host id if
     * the client moves to another one.
     */
    List<GlsReservationEntry> getReservations(GlsServerInstance instance, GlsHostid hostId,
                                              Optional<? extends GlsHostid> newHostId);

    /**
     * Return the features of the reservation entries.
     */
    List<FeatureInfo> getReservedFeatures(List<GlsReservationEntry> reservations);

    /**
     * Move a count to (positive) or from (negative) the slice's reservation entries.
     *
     * @return the reservation entries, the changed ones among them
     */
    List<GlsReservationEntry> adjustReservations(long count, GlsFeatureSlice slice,
                                                 List<GlsReservationEntry> reservations);

    /**
     * Return the reserved, still requested and requested counts of the feature in the scope.
     *
     * @return counts by their names
     */
    Map<String, Long> getReservationCounts(String scope, GlsHostid hostId, String featureName, String featureVersion,
                                           List<GlsReservationEntry> reservations);

    /**
     * Return the free reserved counts of the feature for the temporary and the permanent host id.
     *
     * @return counts by their names
     */
    Map<String, Long> getReservationCounts(GlsHostid temporary, GlsHostid permanent, String featureName,
                                           String featureVersion, List<GlsReservationEntry> reservations);

    /**
     * Return the free reserved counts of the feature for each of the two host ids that has any.
     *
     * @return counts by host id
     */
    Map<GlsHostid, Long> getReservationsByHost(GlsHostid temporary, GlsHostid permanent, String featureName,
                                               String featureVersion, List<GlsReservationEntry> reservations);
}
