/*
 * Holds one notification condition (an id, type, subtype, operation and up to three parameters) as
 * Java string fields alongside an inherited property map. The map constructor copies the values
 * out once; after that, fields and map are independent. Setters change only what the getters
 * return, and no method here writes the fields back into the map.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants;

/**
 * The condition values are plain fields. An item built from a property map reads them from it; the
 * map holds no subtype.
 */
public class NotificationConditionItem extends Record.PropertyMap {
    
    private String conditionId;
    
    private String conditionType; 
    
    private String conditionSubtype;
    
    private String conditionOperation;
    
    private String conditionParam1;
    
    private String conditionParam2;
    
    private String conditionParam3;

    /**
     * Each field is read with getStringValueOrNull, so a property absent from the map leaves its
     * field null rather than failing. conditionSubtype is not assigned here, so
     * getConditionSubtype returns null for an item built this way until setConditionSubtype is
     * called.
     */
    public NotificationConditionItem(Record.PropertyMap propertyMap) {
        super(propertyMap);
        this.conditionId = getStringValueOrNull(SharedConstants.PropName.NOTIFICATION_CONDITION_ID);
        this.conditionType = getStringValueOrNull(SharedConstants.PropName.NOTIFICATION_CONDITION_TYPE);
        this.conditionOperation = getStringValueOrNull(SharedConstants.PropName.NOTIFICATION_CONDITION_OPERATION);
        this.conditionParam1 = getStringValueOrNull(SharedConstants.PropName.NOTIFICATION_CONDITION_PARAM1);
        this.conditionParam2 = getStringValueOrNull(SharedConstants.PropName.NOTIFICATION_CONDITION_PARAM2);
        this.conditionParam3 = getStringValueOrNull(SharedConstants.PropName.NOTIFICATION_CONDITION_PARAM3);
    }

    /**
     * Builds the item from values alone. The implicit super() call leaves the inherited map as the
     * no-argument superclass constructor makes it, and none of these seven values are put into it.
     */
    public NotificationConditionItem(String conditionId, String conditionType, String conditionSubtype, String conditionOperation,
                                        String conditionParam1, String conditionParam2, String conditionParam3) {
        this.conditionId = conditionId;
        this.conditionType = conditionType;
        this.conditionSubtype = conditionSubtype;
        this.conditionOperation = conditionOperation;
        this.conditionParam1 = conditionParam1;
        this.conditionParam2 = conditionParam2;
        this.conditionParam3 = conditionParam3;
        
    }

    public String getConditionId() {
        return conditionId;
    }

    /**
     * Like every setter in this class, this changes only the field; the property map keeps
     * whatever value it held when the item was built.
     */
    public void setConditionId(String conditionId) {
        this.conditionId = conditionId;
    }

    public String getConditionType() {
        return conditionType;
    }

    public void setConditionType(String conditionType) {
        this.conditionType = conditionType;
    }

    public String getConditionSubtype() {
        return conditionSubtype;
    }

    public void setConditionSubtype(String conditionSubtype) {
        this.conditionSubtype = conditionSubtype;
    }

    public String getConditionOperation() {
        return conditionOperation;
    }

    public void setConditionOperation(String conditionOperation) {
        this.conditionOperation = conditionOperation;
    }

    public String getConditionParam1() {
        return conditionParam1;
    }

    public void setConditionParam1(String conditionParam1) {
        this.conditionParam1 = conditionParam1;
    }

    public String getConditionParam2() {
        return conditionParam2;
    }

    public void setConditionParam2(String conditionParam2) {
        this.conditionParam2 = conditionParam2;
    }

    public String getConditionParam3() {
        return conditionParam3;
    }

    public void setConditionParam3(String conditionParam3) {
        this.conditionParam3 = conditionParam3;
    }

}
