/*
 * Holds fulfillment options in a Record.PropertyMap: a force-response flag stored as an integer,
 * and a list of add-on structs under ADD_ON_INFO. Alongside that list it keeps an index of
 * AddOnInfo objects keyed by rights id. The index is built from the parsed structs when read from
 * bytes and is extended by addAddOn.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FulfillmentDetails extends Record.PropertyMap {
    
    public FulfillmentDetails(byte[] buffer) throws FlxException {
        super(buffer);
        Record.PropertyMap[] structValues = getStructValues(SharedConstants.PropName.ADD_ON_INFO);
        if (structValues != null) {
            for (Record.PropertyMap pmap : structValues) {
                AddOnInfo addOnInfo = new AddOnInfo(pmap);
                // A later struct with the same rights id replaces the earlier one in the index,
                // but keeps the first one's place in iteration order.
                addOnsByRightsId.put(addOnInfo.getRightsId(), addOnInfo);
            }
        }
    }
    
    public FulfillmentDetails() {
    }
    
    /**
     * Returns null both for null input and for bytes that fail to parse.
     */
    public static FulfillmentDetails fromByte(byte[] raw) {
        try {
            return raw == null ? null : new FulfillmentDetails(raw);
        } catch (FlxException e) {
            return null;
        }
    }
    
    /**
     * Null maps to null; a serialization failure is rethrown unchecked.
     */
    public static byte[] toByte(FulfillmentDetails value) {
        try {
            return value == null ? null : value.getBytes();
        } catch (FlxException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    public boolean isResponseForced() {
        return getIntValue(SharedConstants.PropName.CAPABILITY_REQUEST_FORCE_RESPONSE) != 0;
    }
    
    public void setResponseForced(boolean forceResponse) {
        setIntValue(SharedConstants.PropName.CAPABILITY_REQUEST_FORCE_RESPONSE, forceResponse ? 1 : 0);
    }
    
    public Collection<AddOnInfo> getAddOns() {
        return addOnsByRightsId.values();
    }
    
    /**
     * Repeat calls for the same rights id return the existing entry and add no second struct,
     * which keeps the struct list and the index in step.
     */
    public AddOnInfo addAddOn(String rightsId) {
        AddOnInfo addOnInfo = addOnsByRightsId.get(rightsId);
        if (addOnInfo == null) {
            addOnInfo = new AddOnInfo(rightsId);
            addOnsByRightsId.put(rightsId, addOnInfo);
            addStructValue(SharedConstants.PropName.ADD_ON_INFO, addOnInfo);
        }
        return addOnInfo;
    }
    
    private Map<String, AddOnInfo> addOnsByRightsId = new LinkedHashMap<String, AddOnInfo>();
}
