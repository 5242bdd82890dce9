package com.tellenix.glservice.types;

/**
 * The kinds of anchor kept in trusted storage. {@link #getValue()} is the number under which
 * trusted storage is asked for a kind.
 */
public enum AnchorType {

    /** The anchor that holds the sequence number of the database's anchor data. */
    FLXAT_TRUSTED_ANCHOR(1),

    /** The anchor that holds the time of the latest capability response. */
    FLXAT_TIME_ANCHOR(2);

    private final int value;

    AnchorType(int value) {
        this.value = value;
    }

    /**
     * @return the number of this kind
     */
    public int getValue() {
        return value;
    }
}
