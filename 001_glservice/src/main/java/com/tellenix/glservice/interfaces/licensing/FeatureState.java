package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.lm.binary.Feature;

import java.util.List;

public interface FeatureState {
    /**
     * Get the feature name
     */
    String getName();
    String getVersionKey();
    long getLimit();
    void setLimit(long limit);
    List<Long> getIds();
    List<FeatureEntry> getEntries();
    boolean isGranted();
    boolean isExpired();
    boolean isStarted();
    void bindFeature(GlsFeature serverFeature, Feature lmFeature);

    /**
     * Records whether the checkout filter has evaluated a feature for this state.
     */
    void setEvaluated(boolean evaluated);

    void reset();

    boolean isPending();

    void addListener(LicensingListener state);

    void addClientListener(GlsClient client, LicensingListener state);

    void recordOutcome(GlsReservationEntry reservationFeature, ReservationOutcome outcome);

    void setGranted(boolean granted);

    boolean isShared();

    void setShared(boolean shared);

    boolean isOverdraft();
    void setOverdraft(boolean overdraft);

    boolean isLocal();
}
