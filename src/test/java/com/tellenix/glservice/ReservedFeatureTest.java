package com.tellenix.glservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellenix.glservice.entities.GlsFeatureEntity;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The order in which the server sync sorts its reserved features: by name, version, then expiry,
 * a feature without expiry first.
 */
class ReservedFeatureTest {

    private static ReservedFeature reserved(String id, Date expiry) {
        final GlsFeatureEntity feature = new GlsFeatureEntity();
        feature.setFeatureId(id);
        feature.setFeatureName("f1");
        feature.setFeatureVersion("1.0");
        feature.setExpiry(expiry);
        return new ReservedFeature(feature, 1L, "1.0");
    }

    @Test
    void featuresWithoutExpiryAreEqualAndSortFirst() {
        final ReservedFeature a = reserved("A", null);
        final ReservedFeature b = reserved("B", null);
        final ReservedFeature dated = reserved("C", new Date(0L));
        assertEquals(0, a.compareTo(b));
        assertEquals(0, b.compareTo(a));
        assertEquals(-1, a.compareTo(dated));
        assertEquals(1, dated.compareTo(a));
    }
}
