package com.tellenix.lm.binary;

/**
 * A rights id of a capability request: the older name of an {@link ActivationId}.
 * <p>
 * {@link CapabilityRequestRecord#setRightsIds(java.util.List)} stores a list of these in an
 * {@code ActivationId} array, so this class extends {@link ActivationId}.
 */
public class RightsId extends ActivationId {

    /**
     * Creates an entry that asks for all of its copies (not partial).
     *
     * @param id     rights id
     * @param copies number of copies requested
     */
    public RightsId(String id, int copies) {
        super(id, copies);
    }
}
