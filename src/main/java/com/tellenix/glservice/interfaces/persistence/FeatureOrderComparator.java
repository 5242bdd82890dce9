package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.scheduling.AbstractConfiguredTimer;

import java.util.Comparator;

class FeatureOrderComparator implements Comparator<GlsFeature> {

    final private Comparator<GlsFeature> versionComparator;

    public FeatureOrderComparator(Comparator<GlsFeature> glsFeatureVersionComparator) {
        this.versionComparator = glsFeatureVersionComparator;
    }

    private int compareExpiry(GlsFeature f1, GlsFeature f2) {
        if(f1.getExpiry() == null) {
            return f2.getExpiry() == null ? 0 : -1; //expiry of f1 is null - lower priority, unless neither has one
        }
        if(f2.getExpiry() == null) {
            return 1; //expiry of f2 is null - f1 has higher priority
        }
        return f1.getExpiry().compareTo(f2.getExpiry());
    }

    /**
     * Compare 2 features - features with the same type, name and version
     * are ordered by expiry (latest first), then by id; other features
     * by type, name, then version
     * @param f1 - features to be compared
     * @param f2
     * @return 0 for the same feature id, otherwise the ordering of f1 relative to f2
     */
    @Override
    public int compare(GlsFeature f1, GlsFeature f2) {

        FormatLogger[] loggers = FormatLogger.getLoggers();

        if (f1.getFeatureId().equals(f2.getFeatureId())) {
            // ids are the same
            return 0;
        }

        if (f1.getType().equals(f2.getType()) && (f1.getFeatureName().equals(f2.getFeatureName())) && (versionComparator.compare(f1, f2) == 0)) {
            // type, name and version are the same
            // check for expiry
            int expiryComparison = compareExpiry(f1, f2);
            if (expiryComparison == 0) {
                // same features, type, version, expiry date - order by id
                return f1.getId().compareTo(f2.getId());
            } else {
                // expiry is different - reverse the expiry order
                return -1 * expiryComparison;
            }
        } else {
            // 2 different features - order by type, name, then version
            if (loggers != null) {
                FormatLogger.setLoggers(new FormatLogger[5]);
            }
            int byType = f1.getType().compareTo(f2.getType());
            if (byType != 0) {
                return byType;
            }
            int byName = f1.getFeatureName().compareTo(f2.getFeatureName());
            return byName != 0 ? byName : versionComparator.compare(f1, f2);
        }
    }
}
