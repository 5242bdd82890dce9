package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.MachineType;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;

/**
 * The {@code LicenseTemplateRecord} class represents a license template record.
 * 
 * The licenses defined in the template are issued with an "any" host ID, no expiration date and
 * a count multiplied by the number of copies requested.
 */
public class LicenseTemplateRecord extends FeatureRecord {

    /**
     * Construct without a signer
     */
    public LicenseTemplateRecord() {
        // The cast selects the Signer constructor; a bare null would match both the Signer and the
        // PropertyMap constructors.
        this((Signer) null);
    }

    /**
     * Construct with specified signer
     *
     * @param signer    signer used to sign the record
     */
    public LicenseTemplateRecord(Signer signer) {
        super(signer, SharedConstants.PropMessageType.LICENSE_TEMPLATE);
        // This runs after the superclass constructor, whose field initializers set the target
        // properties to TARGET_ID and TARGET_ID_TYPE, so the client ID properties set here replace
        // those defaults.
        initDefaults();
    }

    /**
     * Construct from an existing PropertyMap
     *
     * @param propertyMap   property map to construct object from
     */
    public LicenseTemplateRecord(Record.PropertyMap propertyMap) {
        // The copies field is not stored in the property map, so a template rebuilt from a map
        // starts again at one copy.
        super(propertyMap);
        initDefaults();
    }

    /**
     * Initialize defaults: the target ID properties are the client ID properties
     */
    private void initDefaults() {
        // Both constructors call this, so a template read from a map points at the same target
        // properties as a newly built one.
        targetIdProp = SharedConstants.PropName.CLIENT_ID;
        targetIdTypeProp = SharedConstants.PropName.CLIENT_ID_TYPE;
        setSignedFeatures(false);
    }

    /**
     * Get template id
     *
     * @return template id
     */
    public int getTemplateId() {
        return propertyMap.getIntValue(SharedConstants.PropName.TEMPLATE_ID);
    }

    /**
     * Set template id
     *
     * @param i     template id to set
     */
    public void setTemplateId(int i) {
        propertyMap.setIntValue(SharedConstants.PropName.TEMPLATE_ID, i);
    }

    /** 
     * Get the number of copies of each FEATURE defined in this template to use as the count
     *
     * @return number of copies of each FEATURE to use
     */
    public int getCopies() {
        // The value lives in a field, not in the property map, so it is applied only when the
        // signature is generated.
        return copies;
    }

    /** 
     * Set the number of copies of each FEATURE defined in this template to use as the count
     *
     * @param copies    number of copies of each FEATURE to use
     */
    public void setCopies(int copies) {
        // No range check is made; zero signs every count as 0 and a negative value signs negative
        // counts.
        this.copies = copies;
    }
    /**
     * Get the expiration date
     * 
     * @return expiration date
     */
    public String getExpirationDate() {
        return propertyMap.getStringValueOrNull(SharedConstants.PropName.EXPIRATION);
    }

    /**
     * Set the expiration date
     * 
     * @param dateStr   expiration date to set
     */
    public void setExpirationDate(String dateStr) {
        propertyMap.setStringValue(SharedConstants.PropName.EXPIRATION, dateStr);
    }

    /**
     * Get the {@code MachineType}.
     *
     * @return Machine type from signed message.
     */
    public MachineType getMachineType() {
        MachineType mt = null;
        if(propertyMap.haveValue(SharedConstants.PropName.MACHINE_TYPE)) {
            mt = MachineType.findId(propertyMap.getIntValue(SharedConstants.PropName.MACHINE_TYPE));
        }

        // An absent property and an unrecognised id both read as UNKNOWN, so this never returns
        // null.
        return mt == null ? MachineType.UNKNOWN : mt;
    }
    
    /**
     * Set the {@code MachineType}.
     * 
     * @param mt Machine type to use for the signed message.
     */
    public void setMachineType(MachineType mt) {
        // mt must not be null, because its id is read here.
        propertyMap.setIntValue(SharedConstants.PropName.MACHINE_TYPE, mt.getId());
    }

    /**
     * Get the vendor dictionary attached to the signed message.
     *
     * @return Vendor dictionary attached to the signed message.
     */
    public Dictionary getVendorDictionary() {
        return propertyMap.getDictionaryValue(SharedConstants.PropName.DICTIONARY);
    }

    /**
     * Set the vendor dictionary.
     * 
     * @param vd Vendor dictionary to be attached to this signed message.
     */
    public void setVendorDictionary(Dictionary vd) {
        propertyMap.setDictionaryValue(vd, SharedConstants.PropName.DICTIONARY);
    }

   /**
     * Get the publisher data.
     *
     * @return Publisher data.
     */
    public byte[] getPublisherData() {
        return propertyMap.getBinaryValue(SharedConstants.PropName.SHORT_CODE_PUBLISHER_DATA);
    }

    /**
     * Set the publisher data.
     *
     * @param pd Publisher data.
     */
    public void setPublisherData(byte[] pd) {
        propertyMap.setBinaryValue(SharedConstants.PropName.SHORT_CODE_PUBLISHER_DATA, pd);
    }

    /**
     * Apply the signature and return its value.
     * 
     * @return Signature for the signed message.
     * @throws FlxException If we cannot generate signature.
     */
    public byte[] getSignature() throws FlxException {
        // The signature is generated on every call, over the property map as it is now.
        applySignature();
        return propertyMap.getStructValue(SharedConstants.PropName.SIGNATURE).
                                    getBinaryValue(SharedConstants.PropName.SIGNATURE_VALUE);
    }

    /**
     * Apply the any host ID as well as clear the expiration of licenses defined within this message and
     * set the "count" to be the value defined in the template multiplied by the number of copies requested
     * before this generates the signature.
     *
     * @throws com.tellenix.lm.signer.SignerException    if the signature cannot be applied
     */
    @Override
    protected void applySignature() throws SignerException {
        // update the host ID and expiration date of all licenses
        final HostId anyHostId = HostId.newInstance(HostIdType.ANY, "ANY");

        // Null when the template defines no LICENSE entries, in which case the signature is
        // applied with no license rewrite.
        Record.PropertyMap[] licenses = propertyMap.getStructValues(SharedConstants.PropName.LICENSE);

        if (licenses != null) {
            for (final Record.PropertyMap license : licenses) {
                // Each license gets the ANY host ID, no expiration date, and its count times
                // copies, computed in long arithmetic; for example, a count of 5 with copies 3 is
                // signed as 15.
                final Feature feature = new Feature(license);

                // set the host Id and expiration date as per the template
                feature.setHostId(anyHostId);
                feature.setExpirationDate(null);

                // multiply the count value defined in the template by the number of licenses requested
                feature.setCount(feature.getLongCount() * copies);
            }
        }

        // Called last, so the signature covers the rewritten licenses; the superclass also expands
        // the status list first.
        super.applySignature();
    }

    /**
     * The default of 1 leaves template counts unchanged.
     */
    private int copies = 1; // number of "copies" of the feature defined within this template to return
}
