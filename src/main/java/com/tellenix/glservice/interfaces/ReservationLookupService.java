/*
 * Lookups over GlsReservationEntry lists: findReservations gathers entries for a server and host
 * id, filterReservations narrows a list for an owner id and feature slice, countByKey and
 * countByHost tally entries for an item name and version into string-keyed or per-host maps of
 * long counts, and toFeatureInfos converts entries to FeatureInfo.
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

public interface ReservationLookupService {

    public List<FeatureInfo> toFeatureInfos(List<GlsReservationEntry> entries);

    public List<GlsReservationEntry> filterReservations(long ownId, GlsFeatureSlice inst, List<GlsReservationEntry> meta);

    /**
     * zeroId is an Optional here but a plain GlsHostid in the counting methods; this is the only
     * method that declares the checked BadRequestException.
     */
    public List<GlsReservationEntry> findReservations(GlsServerInstance server, GlsHostid userId, Optional<GlsHostid> zeroId)
        throws BadRequestException;

    public Map<String, Long> countByKey(GlsHostid searchId, GlsHostid zeroId, String itemName, String itemVersion, List<GlsReservationEntry> list);

    public Map<GlsHostid, Long> countByHost(GlsHostid searchId, GlsHostid zeroId, String itemName, String itemVersion, List<GlsReservationEntry> meta);
}
