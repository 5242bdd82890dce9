package com.tellenix.glservice.types;

/**
 * The kind of a feature record. The database keeps it by ordinal (column {@code feature_kind}),
 * so the order of the constants is part of the stored data.
 */
public enum FeatureKind {

    /** A feature the server holds from its licenses. */
    NORMAL_FEATURE,

    /** A feature that a sync removed while clients still held it; kept so their usage stays. */
    ORPHANED_FEATURE
}
