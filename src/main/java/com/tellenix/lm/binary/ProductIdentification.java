/*
 * Gives typed string access to the three product package properties held in a property map. The
 * wrapping constructor also upper-cases the platform type.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.Record.PropertyMap;

public class ProductIdentification extends PropertyMap {
    
    public ProductIdentification() {
    }
    
    public ProductIdentification( PropertyMap properties ) {
        super(properties);
        String value = properties.getStringValue(PropName.PLATFORM_TYPE);
        // Rewrites the platform type upper-cased, using the default locale, in the map that was
        // passed in, e.g. "win64" becomes "WIN64". A missing platform type throws here.
        properties.setStringValue(PropName.PLATFORM_TYPE, value.toUpperCase() );        
    }
    
    public String getProductPackageId() {
        return this.getStringValue(PropName.PRODUCT_PACKAGE_IDENTIFICATION);
    }
    
    public void setProductPackageId(String productPackageId) {
        this.setStringValue(PropName.PRODUCT_PACKAGE_IDENTIFICATION, productPackageId);
    }
    
    public String getProductLanguage() {
        return this.getStringValue(PropName.PRODUCT_PACKAGE_LANGUAGE);
    }
    
    public void setProductLanguage(String productLanguage) {
        this.setStringValue(PropName.PRODUCT_PACKAGE_LANGUAGE, productLanguage);
    }
    
    public String getPlatformType() {
        return this.getStringValue(PropName.PLATFORM_TYPE);
    }
    
    public void setPlatformType(String platformType) {
        this.setStringValue(PropName.PLATFORM_TYPE, platformType);
    }
}
