/*
 * Builds and reads a client-signed notifications request whose data sits in the inherited property
 * map as two nested structs, one for client identification and one for product package parameters.
 * Both constructors set the signature source to client, whether the record is new or wraps an
 * existing map. addClient and addProduct write those structs field by field. The getters wrap the
 * same structs in typed views.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.signer.Signer;

public class NotificationsRequestRecord extends SignedRecord {
    
    /**
      * Attaches to an existing property map
      */
    public NotificationsRequestRecord(PropertyMap properties) {
        super(properties);
        // Marks a wrapped record as client-signed too, so both construction paths report the same
        // signature source.
        this.setClientSignature();
    }
    
    /**
      * Creates a new request record using the given signer
      */
    public NotificationsRequestRecord(Signer signer) {
        super( signer, PropMessageType.NOTIFICATIONS_REQUEST );
        this.setClientSignature();
    }
    
    private void setClientSignature() {
        this.setSignatureSource(PropSigSource.CLIENT);
    }
    
    public void addClient(HostId hostId, String clientMachineOs, String vendor, String identityName) {
        PropertyMap map = this.propertyMap.setStructValue(PropName.CLIENT_IDENTIFICATION);
        map.setStringValue(PropName.VENDOR, vendor);
        // The host id is stored as two values: the numeric id of its type and its string value.
        map.setIntValue(PropName.HOST_ID_TYPE, hostId.getType().getId());
        map.setStringValue(PropName.HOST_ID, hostId.getValue());
        map.setStringValue(PropName.IDENTITY_NAME, identityName);
        
        map.setStringValue(PropName.CLIENT_MACHINE_OS, clientMachineOs);
    }
    
    public void addProduct(String productPackageId, String productPackageLanguage, String platformType) {
        PropertyMap map = this.propertyMap.setStructValue(PropName.PRODUCT_PACKAGE_PARAMETERS);
        map.setStringValue(PropName.PRODUCT_PACKAGE_IDENTIFICATION, productPackageId);
        map.setStringValue(PropName.PRODUCT_PACKAGE_LANGUAGE, productPackageLanguage);
        map.setStringValue(PropName.PLATFORM_TYPE, platformType);
    }
    
    public ClientIdentification getClientIdentification() {
        PropertyMap map = this.propertyMap.getStructValue(PropName.CLIENT_IDENTIFICATION);
        return new ClientIdentification(map);
    }
    
    public ProductIdentification getProductIdentification() {
        PropertyMap map = this.propertyMap.getStructValue(PropName.PRODUCT_PACKAGE_PARAMETERS);
        return new ProductIdentification(map);
    }
}
