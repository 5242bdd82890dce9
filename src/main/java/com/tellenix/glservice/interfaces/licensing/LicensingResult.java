package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;

import java.util.List;

/**
 * The features found in the database for a desired licence, with what was matched.
 */
public interface LicensingResult {

    /**
     * Return the feature name.
     */
    String getFeatureName();

    /**
     * Return the feature version.
     */
    String getFeatureVersion();

    /**
     * Return the count asked for.
     */
    long getCount();

    /**
     * Return the features found.
     */
    List<FeatureHolder> getEntries();

    /**
     * Return true if no feature was found.
     */
    boolean isEntriesEmpty();

    /**
     * Report to the reservation outcome why the entry could not be reserved.
     */
    void reportReservation(GlsReservationEntry entry, ReservationOutcome outcome);
}
