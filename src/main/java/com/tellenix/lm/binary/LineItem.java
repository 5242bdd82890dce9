package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.Record.PropertyMap;

/**
 * One line item of a feature: the product and product version, activation id and entitlement id
 * the feature was issued under. A feature carries its line items as LINE_ITEM structs.
 */
public class LineItem extends PropertyMap {

    public LineItem(PropertyMap properties) {
        super(properties);
    }

    public String getProductName() {
        return this.getStringValue(PropName.PRODUCT_NAME);
    }

    public String getProductVersion() {
        return this.getStringValue(PropName.PRODUCT_VERSION);
    }

    public String getActivationId() {
        return this.getStringValue(PropName.ACTIVATION_ID);
    }

    public String getEntitlementId() {
        return this.getStringValue(PropName.ENTITLEMENT_ID);
    }
}
