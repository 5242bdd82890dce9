package com.tellenix.glservice.interfaces.licensing;

import java.util.List;

/**
 * A licence a client asks for: feature name and version with the count or counts wanted.
 */
public interface DesiredLicense extends FeatureRequest {

    /**
     * Return the feature name.
     */
    String getName();

    /**
     * Return the feature version.
     */
    String getVersion();

    /**
     * Return the count wanted.
     */
    long getCount();

    /**
     * Return the counts wanted, one per request entry.
     */
    List<Long> getCounts();

    /**
     * Return true if less than the wanted count may be served.
     */
    boolean isPartial();
}
