package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.signer.Signer;

/**
 * Status log request record.
 */
public class StatusLogRequestRecord extends SignedRecord {
    
    /**
     * Creates a status log request record.
     * 
     * @param signer signer or {@code null} for no signatures
     */
    public StatusLogRequestRecord(Signer signer) {
        super(signer, SharedConstants.PropMessageType.STATUSLOG); 
        // Must follow super: this forces BACK_OFFICE even when the property map constructor chose
        // a source from existing signatures.
        initSignatureSource();
    }
    
    /**
     * Creates a  record from  property map.
     * 
     * @param propertyMap backing property map
     */
    public StatusLogRequestRecord(PropertyMap propertyMap) {
        super(propertyMap);
        initSignatureSource();
    }

    /**
     * Sets initial signature source.
     */
    private void initSignatureSource() {
        setSignatureSource(SharedConstants.PropSigSource.BACK_OFFICE);
    }
    
    /**
     * Returns client identification section.
     * 
     * @return section object
     */
    public ClientIdentification getClientIdentification() {
        PropertyMap idSection = propertyMap.getStructValue(SharedConstants.PropName.CLIENT_IDENTIFICATION);
        // Each call wraps the section in a new ClientIdentification object.
        return new ClientIdentification(idSection);
    }

    /**
     * Returns product identification section.
     * 
     * @return section object
     */
    public ProductIdentification getProductIdentification() {
        PropertyMap productSection = propertyMap.getStructValue(SharedConstants.PropName.PRODUCT_PACKAGE_PARAMETERS);
        return new ProductIdentification(productSection);
    }

    /**
     * Returns status log section.
     * 
     * @return section object
     */
    public StatusLog getStatusLog() {
        PropertyMap statusLogSection = propertyMap.getStructValue(SharedConstants.PropName.CONNECT_STATUS_LOG);
        return new StatusLog(statusLogSection);
    }

    /**
     * Updates status log section.
     * 
     * @param statusLog status log
     */
    public void setStatusLog(StatusLog statusLog) {
        // Copies four fields only. The notification version ID of the given log is not carried
        // over.
        PropertyMap statusLogSection = propertyMap.setStructValue(SharedConstants.PropName.CONNECT_STATUS_LOG);
        statusLogSection.setIntValue(SharedConstants.PropName.CONNECT_STATUS_CODE, statusLog.getConnectStatusCode());
        statusLogSection.setIntValue(SharedConstants.PropName.ERROR, statusLog.getError());
        statusLogSection.setStringValue(SharedConstants.PropName.NOTIFICATION_ID, statusLog.getNotificationId());
        statusLogSection.setStringValue(SharedConstants.PropName.NOTIFICATION_NAME, statusLog.getNotificationName());
    }
    
    /**
     * Adds client identification.
     * 
     * @param hostId host ID
     * @param osPatchLevel Operating system name AND version, for example "Windows XP SP2"
     * @param vendorString TelleNix vendor string
     * @param identityName optional identity name
     */
    public void addClient(HostId hostId, String osPatchLevel, String vendorString, String identityName) {
        PropertyMap clientSection = propertyMap.setStructValue(SharedConstants.PropName.CLIENT_IDENTIFICATION);
        
        clientSection.setStringValue(SharedConstants.PropName.VENDOR, vendorString);
        // The host ID is stored as its numeric type id plus its string value.
        clientSection.setIntValue(SharedConstants.PropName.HOST_ID_TYPE, hostId.getType().getId());
        clientSection.setStringValue(SharedConstants.PropName.HOST_ID, hostId.getValue());
        clientSection.setStringValue(SharedConstants.PropName.IDENTITY_NAME, identityName);
        clientSection.setStringValue(SharedConstants.PropName.CLIENT_MACHINE_OS, osPatchLevel );
    }
    
    /**
     * Adds product identification.
     * 
     * @param packageId package ID
     * @param language optional language, for example "de_DE"
     * @param platform optional platform type, for example "smpp_i386"
     */
    public void addProduct(String packageId, String language, String platform) {
        PropertyMap productSection = propertyMap.setStructValue(SharedConstants.PropName.PRODUCT_PACKAGE_PARAMETERS);
        productSection.setStringValue(SharedConstants.PropName.PRODUCT_PACKAGE_IDENTIFICATION, packageId);
        productSection.setStringValue(SharedConstants.PropName.PRODUCT_PACKAGE_LANGUAGE, language);
        productSection.setStringValue(SharedConstants.PropName.PLATFORM_TYPE, platform);
    }
    
}
