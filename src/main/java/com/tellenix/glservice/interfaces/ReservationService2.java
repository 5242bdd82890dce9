/*
 * Works on reservation entries for a server instance. findReservations fetches the entries for a
 * client host id, optionally narrowed by another host id, and can reject the request with
 * BadRequestException. filterEntries keeps the entries that apply to one feature slice at a given
 * time, and toFeatureInfos converts entries to FeatureInfo. Two count methods total entries by
 * feature name or by host id.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.exceptions.BadRequestException;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Service interface for reservation processing.
 */
public interface ReservationService2 {

    /**
     * Return counts by feature.
     */
    Map<String, Long> countByFeature(GlsHostid hostId, GlsHostid hostIdAny, String stringPayload, String uax, List<GlsReservationEntry> validEntries);

    /**
     * List reservations for service instance and client.
     *
     * @param gsi server instance
     * @param clientInstance client host id
     * @param hostId host id filter, if supplied
     * @return reservation entries
     */
    List<GlsReservationEntry> findReservations(GlsServerInstance gsi, GlsHostid clientInstance,
        Optional<GlsHostid> hostId) throws BadRequestException;

    /**
     * Convert to feature infos.
     */
    List<FeatureInfo> toFeatureInfos(List<GlsReservationEntry> authoredEntries);

    /**
     * Return sub-list of entries that apply to the slice.
     *
     * @param currentTime current time
     * @param sv slice object
     * @param freeList entries
     *
     * @return slice-applicable reservations
     */
    List<GlsReservationEntry> filterEntries(long currentTime, GlsFeatureSlice sv, List<GlsReservationEntry> freeList);

    /**
     * Takes the same arguments as countByFeature: a request host id, an 'any' host id, two strings
     * and an entry list. It groups the result by GlsHostid instead of by feature name, so
     * GlsHostid is used as a map key.
     */
    Map<GlsHostid, Long> countByHostId(GlsHostid requestHostId, GlsHostid anyHostId, String stringPayload, String string,
        List<GlsReservationEntry> freeList);
}
