/*
 * A FeatureRecord for license file data. When built with a signer, it carries the
 * LICENSE_FILE_DATA message type. Its feature ids are the base class's ids with a "b-" prefix.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.signer.Signer;

/**
 *  Feature record holding license file data.
 */
public class LicenseRecord extends FeatureRecord {
    public LicenseRecord() {
        // The cast selects the Signer constructor, because a bare null would also fit the
        // PropertyMap one.
        this((Signer)null);
    }
    
    public LicenseRecord(Signer signer) {
        super(signer, PropMessageType.LICENSE_FILE_DATA);
    }
    
    public LicenseRecord(PropertyMap parent) {
        super(parent);
    }
    
    @Override
    protected String createFeatureId(Feature feat) {
	return "b-" + super.createFeatureId(feat);
    }
}
