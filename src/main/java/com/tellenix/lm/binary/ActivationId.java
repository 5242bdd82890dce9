package com.tellenix.lm.binary;

/**
 * An activation id (rights id) named in a capability request, with the number of copies
 * wanted and whether a partial fulfillment is acceptable.
 * <p>
 * {@link CapabilityRequestRecord} writes each entry as a {@code RIGHTS_INFO} struct
 * ({@code ACTIVATION_ID}, {@code RIGHTS_COPIES} and, for a partial entry, {@code RIGHTS_PARTIAL})
 * and reads them back into instances of this class.
 */
public class ActivationId {

    /*
     * The activation id.
     */
    private final String id;

    /*
     * Number of copies requested.
     */
    private final int copies;

    /*
     * True if fewer copies than requested are acceptable.
     */
    private boolean partial;

    /**
     * Creates an entry that asks for all of its copies (not partial).
     *
     * @param id     activation id
     * @param copies number of copies requested
     */
    public ActivationId(String id, int copies) {
        this.id = id;
        this.copies = copies;
    }

    /**
     * Returns the activation id.
     *
     * @return activation id, may be {@code null}
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the number of copies requested.
     *
     * @return number of copies
     */
    public int getCopies() {
        return copies;
    }

    /**
     * Returns whether a partial fulfillment is acceptable.
     *
     * @return true if fewer copies than requested may be served
     */
    public boolean getPartial() {
        return partial;
    }

    /**
     * Sets whether a partial fulfillment is acceptable.
     *
     * @param partial true if fewer copies than requested may be served
     */
    public void setPartial(boolean partial) {
        this.partial = partial;
    }
}
