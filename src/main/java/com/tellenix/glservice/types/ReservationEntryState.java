package com.tellenix.glservice.types;

/**
 * The state of a reservation entry. The database keeps it by ordinal (column {@code state}), so
 * the order of the constants is part of the stored data. A new entry is {@link #UNASSIGNED}; only
 * {@link #ENABLED} and {@link #DISABLED} can be requested through the REST API.
 */
public enum ReservationEntryState {

    /** Not set yet. */
    UNASSIGNED,

    /** The entry reserves its count. */
    ENABLED,

    /** The entry is kept but reserves nothing. */
    DISABLED
}
