package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropName;

/**
 * One add-on of the fulfillment details: an {@code ADD_ON_INFO} struct keyed by its rights id.
 * <p>
 * The rights id is held under {@code ACTIVATION_ID}, the property under which
 * {@link CapabilityRequestRecord} keeps the id of each {@code RIGHTS_INFO} struct.
 */
public class AddOnInfo extends Record.PropertyMap {

    /**
     * Creates an add-on for the given rights id.
     *
     * @param rightsId rights id; {@code null} leaves it unset
     */
    public AddOnInfo(String rightsId) {
        setStringValue(PropName.ACTIVATION_ID, rightsId);
    }

    /**
     * Wraps an {@code ADD_ON_INFO} struct read from a message; both read and write the same
     * values.
     *
     * @param map the struct
     */
    protected AddOnInfo(Record.PropertyMap map) {
        super(map);
    }

    /**
     * Returns the rights id of this add-on.
     *
     * @return rights id, or {@code null} when none is stored
     */
    public String getRightsId() {
        return getStringValueOrNull(PropName.ACTIVATION_ID);
    }
}
