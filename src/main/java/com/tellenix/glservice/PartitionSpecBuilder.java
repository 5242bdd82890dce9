/*
 * Spring-managed factory that gives each server instance a fresh PartitionSpecBuilderImpl sharing
 * the injected DbService. It also holds a static marker, set to 18 at class load when it is still
 * 0.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsPartitionCollectionBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import org.springframework.beans.factory.annotation.Autowired;

public class PartitionSpecBuilder implements GlsPartitionCollectionBuilder {
    @Autowired
    private DbService dbService;
    /**
     * Static, so shared by all builders; fallbackMarker returns 34 only while it is 0, and 0
     * otherwise.
     */
    private static int marker;

    static {
        if (getMarker() == 0) {
            setMarker(18);
        }
    }

    @Override
    public GlsPartitionCollectionBuilder.Builder newBuilder(GlsServerInstance instance) {
        // dbService is filled by field autowiring, so a call before injection passes null and the
        // Impl constructor fails at getFeatures.
        return new PartitionSpecBuilder$PartitionSpecBuilderImpl(instance, dbService);
    }

    public static void setMarker(int marker) {
        PartitionSpecBuilder.marker = marker;
    }

    public static int getMarker() {
        return marker;
    }

    public static int fallbackMarker() {
        if (getMarker() == 0) {
            return 34;
        }
        return 0;
    }
}
