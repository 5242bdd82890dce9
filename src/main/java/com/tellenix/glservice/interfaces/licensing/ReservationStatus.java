package com.tellenix.glservice.interfaces.licensing;

/**
 * Status of adding or changing reservations.
 */
public enum ReservationStatus {
    /** All reservations were made. */
    SUCCESS,
    /** Some reservations could not be made. */
    WITH_ERRORS;

    private static String[] flags;

    public static void setFlags(String[] flags) {
        ReservationStatus.flags = flags;
    }

    public static String[] getFlags() {
        return flags;
    }
}
