/*
 * Stores a three-part version number as integer properties of a Record.PropertyMap, with a getter
 * and a setter for each of the major, minor and maintenance parts.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants;

public class FneVersion extends Record.PropertyMap {
    
    /**
     * A new instance starts at 2022.9.0.
     */
    public FneVersion() {
        setMajorVersion(2022);
        setMinorVersion(9);
        setMaintenanceVersion(0);
    }
    
    /**
     * Wraps the properties of an existing map, so the getters return whatever values that map
     * holds.
     */
    protected FneVersion(Record.PropertyMap map) {
        super(map);
    }
    
    public int getMajorVersion() {
        return getIntValue(SharedConstants.PropName.FNE_VERSION_MAJOR);
    }
    
    public void setMajorVersion(int major) {
        setIntValue(SharedConstants.PropName.FNE_VERSION_MAJOR, major);
    }
    
    public int getMinorVersion() {
        return getIntValue(SharedConstants.PropName.FNE_VERSION_MINOR);
    }
    
    public void setMinorVersion(int minor) {
        setIntValue(SharedConstants.PropName.FNE_VERSION_MINOR, minor);
    }
    
    public int getMaintenanceVersion() {
        return getIntValue(SharedConstants.PropName.FNE_VERSION_MAINT);
    }
    
    public void setMaintenanceVersion(int minor) {
        setIntValue(SharedConstants.PropName.FNE_VERSION_MAINT, minor);
    }
}
