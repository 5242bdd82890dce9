package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants.BindingBreakType;
import com.tellenix.lm.SharedConstants.ClientProfileType;
import com.tellenix.lm.SharedConstants.ExpirationUnits;
import com.tellenix.lm.SharedConstants.ExpirationValidation;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.MachineType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.SharedConstants.RequestOperation;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.signer.Signer;

import java.util.List;

/**
 * Capability request record
 */
public class CapabilityRequestRecord extends RequestRecord {

    /**
     * Create a capability request mesage for decoding
     * 
     * @param message properties for request record
     */
    public CapabilityRequestRecord(Record.PropertyMap message) {
        super(message);
        // initDefaults runs in both constructors, so decoded and encoded messages alike map the
        // source id onto the request host id fields and carry the client signature source.
        initDefaults();
    }

    /**
     * Create a capability request message for encoding that uses the default signature algorithm
     * 
     * @param transactionId unique identifier for this transaction
     * @param lastResponseTime last response time (trusted clock) of last capability response from the server, or zero
     */
    public CapabilityRequestRecord(String transactionId, long lastResponseTime) {
        this(null, transactionId, lastResponseTime);
    }

    /**
     * Create a capability request message for encoding
     * 
     * @param signer signature algorithm that will be used for signing the message
     * @param transactionId unique identifier for this transaction
     * @param lastResponseTime last response time (trusted clock) of last capability response from the server, or zero
     */
    public CapabilityRequestRecord(Signer signer, String transactionId, long lastResponseTime) {
        super(signer, SharedConstants.PropMessageType.CAPABILITY_REQUEST, transactionId);
        // initDefaults runs before the time is set. A negative lastResponseTime is replaced by the
        // current time; zero is stored as is.
        initDefaults();
        setLastUpdateTime(lastResponseTime);
    }

    /**
     * These names are set on this instance, so getTransactionId and getTransactionIdType read
     * REQUEST_HOST_ID and REQUEST_HOST_ID_TYPE rather than any other property.
     */
    private void initDefaults() {

        // The source id and its type are carried in the request host id fields of this message.
        sourceIdProp = PropName.REQUEST_HOST_ID;
        sourceIdTypeProp = PropName.REQUEST_HOST_ID_TYPE;

        // The capability request message comes from a client
        setSignatureSource(PropSigSource.CLIENT);
    }

    /**
     * Get the transaction id for this request
     * 
     * @return transaction id for this request
     */
    public String getTransactionId() {
        // The transaction id is stored as the source id, which initDefaults points at
        // REQUEST_HOST_ID.
        return getSourceId();
    }

    /**
     * Set the transaction id for this request.
     * 
     * @param transactionId new transaction id for this request
     */
    public void setTransactionId(String transactionId) {
        setSourceId(transactionId);
    }

    /**
     * Get the host type identifier for the device that is mapped from the requesting host ID.
     * 
     * @return host type identifier for the device that provides the transaction id
     */
    public HostIdType getTransactionIdType() {
        return getSourceIdType();
    }

    /**
     * Do we have a identifier type for the host providing the transactionId?
     * 
     * @return true if we have an identifier type for the host providing the transactionId
     */
    public boolean haveTransactionIdType() {
        return haveSourceIdType();
    }

    /**
     * Set the host type identifier for the device that is mapped from txId.
     * 
     * @param txIdType host type identifier for the device that is txId
     */
    public void setTransactionIdType(HostIdType txIdType) {
        setSourceIdType(txIdType);
    }

    /**
     * Get the acquisition ID for this library instance.
     * 
     * @return Acquisition id for this library
     */
    public String getAcquisitionId() {
        return properties.getStringValueOrNull(PropName.ACQUISITION_ID);
    }

    /**
     * Set the acquisition ID for this library instance. This can be used to correlate all capability requests from a particular
     * request instance.
     * 
     * @param acqId optional acquisition id for this library.
     */
    public void setAcquisitionId(String acqId) {
        properties.setStringValue(PropName.ACQUISITION_ID, acqId);
    }

    /**
     * Get the requestor ID for this library instance. This value is an opague string that can be used for additional validation of the
     * requestor.
     * 
     * @return Requestor id for this library
     */
    public String getRequestorId() {
        return properties.getStringValueOrNull(PropName.REQUESTOR_ID);
    }

    /**
     * Set the requestor ID for this library instance. This value is an opague string that can be used for additional validation of the
     * requestor.
     * 
     * @param requestorId Optional requestor id for this library.
     */
    public void setRequestorId(String requestorId) {
        properties.setStringValue(PropName.REQUESTOR_ID, requestorId);
    }

    /**
     * Get the requester ID for this library instance. This value is an opague string that can be used for additional validation of the
     * requestor.
     * 
     * @return Requester id for this library
     */
    public String getRequesterId() {
        // Uses the same REQUESTOR_ID property as getRequestorId, so both spellings read and write
        // one value.
        return properties.getStringValueOrNull(PropName.REQUESTOR_ID);
    }

    /**
     * Set the requester ID for this library instance. This value is an opague string that can be used for additional validation of the
     * requestor.
     * 
     * @param requesterId Optional requester id for this library.
     */
    public void setRequesterId(String requesterId) {
        properties.setStringValue(PropName.REQUESTOR_ID, requesterId);
    }

    /**
     * Get the correlation ID for this library instance. This value can be used to correlate requests from the library layer being used by
     * device drivers.
     * 
     * @return Correlation id for this library
     */
    public String getCorrelationId() {
        return properties.getStringValueOrNull(PropName.CORRELATION_ID);
    }

    /**
     * Set the corelation ID for this library instance. This value can be used to correlate requests from the library layer being used by
     * device drivers.
     * 
     * @param correlationId Optional corellation id for this library.
     */
    public void setCorrelationId(String correlationId) {
        properties.setStringValue(PropName.CORRELATION_ID, correlationId);
    }

    /**
     * Get the enterprise ID of the requesting device.
     * 
     * @return Enterprise id, or null if none
     */
    public String getEnterpriseId() {
        return properties.getStringValueOrNull(PropName.ENTERPRISE_ID);
    }

    /**
     * Get the time of the last change update received from the server, or 0.
     * 
     * @return last server update time (trsuted time) or 0
     */
    public long getLastUpdateTime() {
        // Only the LAST_RESPONSE_TIME_LOW property is read or written for this time.
        return properties.getLongValue(PropName.LAST_RESPONSE_TIME_LOW);
    }

    /**
     * Set the time of the last change updated seceived from the server. If a negative value is passed, then the current time is used.
     * 
     * @param untrustedTime time (untrusted) of the last update received. If negative, the current time is used.
     */
    public void setLastUpdateTime(long untrustedTime) {
        // Negative input becomes the current time in whole seconds, e.g. 5,250 ms gives 5. Zero
        // and positive values are stored unchanged.
        if (untrustedTime < 0) {
            // Use the current time
            untrustedTime = System.currentTimeMillis() / 1000;
        }
        properties.setLongValue(PropName.LAST_RESPONSE_TIME_LOW, untrustedTime);
    }

    /**
     * If supported by the server, get the dictionary for selection of features
     * 
     * @return Feature selection dictionary, or null
     */
    public Dictionary getFeatureSelectorDictionary() {
        return properties.getDictionaryValue(PropName.CAPABILITY_FEATURE_SELECTOR);
    }

    /**
     * If supported by the server, set the optional dictionary for selection of features
     * 
     * @param featureSelectorDictionary dictionary for selection of features
     */
    public void setFeatureSelectorDictionary(Dictionary featureSelectorDictionary) {
        properties.setDictionaryValue(featureSelectorDictionary, PropName.CAPABILITY_FEATURE_SELECTOR);
    }

    /**
     * If supported by the server, do we have a dictionary for selection of features
     * 
     * @return true if we have a feature selection dictionary
     */
    public boolean haveFeatureSelectorDictionary() {
        return properties.haveValue(PropName.CAPABILITY_FEATURE_SELECTOR);
    }

    /**
     * If supported by the server, get the vendor dictionary for selection vendor-specific features
     * 
     * @return vendor dictionary for selection of vendor-specific features
     */
    public Dictionary getVendorDictionary() {
        return properties.getDictionaryValue(PropName.DICTIONARY);
    }

    /**
     * If supported by the server, set the vendor dictionary for selection of vendor-specific features
     * 
     * @param vendorDictionary vendor dictionary for selection of vendor-specific features
     */
    public void setVendorDictionary(Dictionary vendorDictionary) {
        properties.setDictionaryValue(vendorDictionary, PropName.DICTIONARY);
    }

    /**
     * If supported by the server, get the flag indicating if the vendor date is included in the server response
     * 
     * @return true if the vendor dictionary is to be included in the server response
     */
    public boolean isVendorDictionaryIncluded() {
        // The flag is stored as an int of 1 or 0, and any nonzero value reads as true.
        return (properties.getIntValue(PropName.INCLUDE_VENDOR_DICTIONARY) != 0);
    }

    /**
     * If supported by the server, set the flag indicating if the vendor date is included in the server response
     * 
     * @param includeVendorDictionary true if the vendor dictionary is to be included
     */
    public void setIncludeVendorDictionary(boolean includeVendorDictionary) {
        properties.setIntValue(PropName.INCLUDE_VENDOR_DICTIONARY, includeVendorDictionary ? 1 : 0);
    }

    /**
     * If supported by the server, get a possibly empty list of dictionary keys for entries to be included in the response
     * 
     * @return a possibly empty list of dictionary keys for entires to be included
     */
    public String[] getVendorDictionaryKeys() {
        return properties.getStringValues(PropName.INCLUDE_VENDOR_DICTIONARY_KEY);
    }

    /**
     * If supported by the server, set the list of keys for entries to be included in the response
     * 
     * @param keys list of dictionary keys for entries to be included in the response
     */
    public void setVendorDictionaryKeys(String[] keys) {
        // Clears the old keys first, so the call replaces the list rather than appending to it. An
        // empty array leaves no keys, and a null array throws NullPointerException in the loop.
        properties.removeAllValues(PropName.INCLUDE_VENDOR_DICTIONARY_KEY);
        for (String key : keys) {
            properties.addStringValue(PropName.INCLUDE_VENDOR_DICTIONARY_KEY, key);
        }
    }

    /**
     * If supported by the server, get the flag indicating whether or not an empty capability reponse should be returned when no licenses
     * are assigned to the feature and host.
     * 
     * @return true if an empty capability response should be returned
     */
    public boolean isResponseForced() {
        return (properties.getIntValue(PropName.CAPABILITY_REQUEST_FORCE_RESPONSE) != 0);
    }

    /**
     * If supported by the server, set the flag indicating whether or not an empty capability response should be returned when no licenses
     * are assigned to the feature and host.
     * 
     * @param forcedResponse true if an empty capability response should be returned, even if no licenses are assigned for this feature and
     *            host
     */
    public void setResponseForced(boolean forcedResponse) {
        properties.setIntValue(PropName.CAPABILITY_REQUEST_FORCE_RESPONSE, forcedResponse ? 1 : 0);
    }

    /**
     * Is an an incremental request for additional entitlements?
     * 
     * @return true if request is an incremental request
     */
    public boolean isIncremental() {
        // This is a presence flag: only whether a value exists matters. setIncremental(true)
        // stores a null value and false removes it.
        return (properties.haveValue(PropName.CAPABILITY_REQUEST_INCREMENTAL));
    }

    /**
     * Set if this capability request is incremental. These are requests by capability consumers that want to add to the entitlements
     * resulting from previous request responses.
     * 
     * @param incremental true if this is an incremental entitlement request
     */
    public void setIncremental(boolean incremental) {
        if (incremental) {
            properties.setNullValue(PropName.CAPABILITY_REQUEST_INCREMENTAL);
        }
        else {
            properties.removeAllValues(PropName.CAPABILITY_REQUEST_INCREMENTAL);
        }
    }

    public boolean isOneTimeActivation() {
        // The flag is stored as an int of 1 or 0, and any nonzero value reads as true.
        return (properties.getIntValue(PropName.ONE_TIME_ACTIVATION) != 0);
    }

    /**
     * If supported by the server, set the flag to indicate that this is a one-time activation.
     * 
     * @param oneTimeActivations true if this is a one-time activation
     */
    public void setOneTimeActivation(boolean oneTimeActivations) {
        properties.setIntValue(PropName.ONE_TIME_ACTIVATION, oneTimeActivations ? 1 : 0);
    }

    /**
     * Get the list of ActivationIds provided in this request message. If any ActivationIds were provided with structs, this list will
     * contain entries but will not contain any ID requested in the string attribute list.
     * 
     * @return possibly null array of ActivationIds for this request
     */
    public ActivationId[] getActivationIds() {

        ActivationId[] entries;
        // The CAPABILITY_DESIRED_RIGHTS struct takes precedence. The activation id string list is
        // read only when that struct is absent, so ids in the list are ignored whenever the struct
        // exists.
        PropertyMap rights = properties.getStructValue(PropName.CAPABILITY_DESIRED_RIGHTS);
        if (rights == null) {
            PropertyMap entList = this.properties.getStructValue(PropName.CAPABILITY_REQUEST_ACTIVATION_ID_LIST);
            if (entList == null) {
                return null;
            }
            String[] entRequestIds = entList.getStringValues(PropName.CAPABILITY_REQUEST_ACTIVATION_ID);
            if (entRequestIds == null) {
                return null;
            }
            entries = new ActivationId[entRequestIds.length];
            for (int idx = 0; idx < entries.length; ++idx) {
                String rightsId = entRequestIds[idx];
                // Ids from the string list always get one copy and are never partial.
                entries[idx] = new ActivationId(rightsId, 1);
            }
        }
        else {
            PropertyMap[] rightsInfos = rights.getStructValues(PropName.RIGHTS_INFO);
            if (rightsInfos == null) {
                return null;
            }
            entries = new ActivationId[rightsInfos.length];
            for (int idx = 0; idx < entries.length; ++idx) {
                PropertyMap rightsInfo = rightsInfos[idx];
                String rightsId = rightsInfo.getStringValue(PropName.ACTIVATION_ID);
                // A missing RIGHTS_COPIES defaults to 1 copy, and partial is true only when
                // RIGHTS_PARTIAL is present.
                int rightsCount = rightsInfo.haveValue(PropName.RIGHTS_COPIES) ? rightsInfo.getIntValue(PropName.RIGHTS_COPIES) : 1;
                entries[idx] = new ActivationId(rightsId, rightsCount);
                entries[idx].setPartial(rightsInfo.haveValue(PropName.RIGHTS_PARTIAL));
            }
        }
        return entries;
    }

    /**
     * Set the list of ActivationIds that this request hopes to have serviced.
     * 
     * @param currentInventory list of ActivationIds requested for activation
     */
    public void setActivationIds(List<ActivationId> currentInventory) {
        setActivationIds(currentInventory.toArray(new ActivationId[0]));
    }

    /**
     * Set the list of ActivationIds that this request hopes to have serviced.
     * 
     * @param currentInventory list of ActivationIds requested for activation
     */
    public void setActivationIds(ActivationId... currentInventory) {
        // This always writes the struct form, so getActivationIds reads these entries rather than
        // any string list. RIGHTS_COPIES is always written, and the partial flag is written only
        // as a presence value.
        PropertyMap rights = properties.setStructValue(PropName.CAPABILITY_DESIRED_RIGHTS);
        for (ActivationId partialActivationId : currentInventory) {
            PropertyMap rightsInfo = rights.addStructValue(PropName.RIGHTS_INFO);
            rightsInfo.setStringValue(PropName.ACTIVATION_ID, partialActivationId.getId());
            rightsInfo.setIntValue(PropName.RIGHTS_COPIES, partialActivationId.getCopies());
            if (partialActivationId.getPartial()) {
                rightsInfo.setNullValue(PropName.RIGHTS_PARTIAL);
            }
        }

    }

    /**
     * Get the list of RightsIds provided in this request message. If any RightsIds were provided with structs, this list will contain
     * entries but will not contain any ID requested in the string attribute list.
     * 
     * @return possibly null array of RightsIds for this request
     */
    public RightsId[] getRightsIds() {
        ActivationId[] activationIds = getActivationIds();
        if (activationIds == null) {
            return null;
        }
        RightsId[] rightsIds = new RightsId[activationIds.length];
        for (int idx = 0; idx < activationIds.length; ++idx) {
            // RightsId keeps only the id and the copy count; the partial flag of each entry is not
            // carried over.
            rightsIds[idx] = new RightsId(activationIds[idx].getId(), activationIds[idx].getCopies());
        }
        return rightsIds;
    }

    /**
     * Set the list of RightsIds that this request hopes to have serviced.
     * 
     * @param inventory list of RightsIds requested for activation
     */
    public void setRightsIds(List<RightsId> inventory) {
        setActivationIds(inventory.toArray(new ActivationId[0]));
    }

    /**
     * Set the list of RightsIds that this request hopes to have serviced.
     * 
     * @param inventory list of RightsIds requested for activation
     */
    public void setRightsIds(ActivationId... inventory) {
        setActivationIds(inventory);
    }

    /**
     * If the request is requesting new entitlements, the features should be identfied via this record.
     * 
     * @return list of features, if provided
     */
    public FeatureInfo[] getDesiredFeatures() {

        return readFeatures(PropName.CAPABILITY_DESIRED_FEATURES);
    }

    /**
     * If the request is aware of already existing entitlements, the features should be identified via this record.
     * 
     * @return list of features, if provided
     */
    public FeatureInfo[] getExistingFeatures() {
        return readFeatures(PropName.CAPABILITY_EXISTING_FEATURES);
    }

    /**
     * Returns null when the list struct or its FEATURE_INFO entries are missing. A missing
     * LICENSE_COUNT defaults to 1, and partial is set only when PARTIAL_DESIRED_FEATURE is
     * present.
     */
    private FeatureInfo[] readFeatures(PropName featurePropName) {

        PropertyMap desiredList = this.properties.getStructValue(featurePropName);
        if (desiredList == null) {
            return null;
        }
        PropertyMap[] featureInfos = desiredList.getStructValues(PropName.FEATURE_INFO);
        if (featureInfos == null) {
            return null;
        }

        FeatureInfo[] desired = new FeatureInfo[featureInfos.length];
        for (int idx = 0; idx < desired.length; ++idx) {
            PropertyMap featureInfo = featureInfos[idx];
            desired[idx] =
                    new FeatureInfo(featureInfo.getStringValue(PropName.LICENSE_NAME), featureInfo.getStringValue(PropName.LICENSE_VERSION),
                            featureInfo.haveValue(PropName.LICENSE_COUNT) ? featureInfo.getLongValue(PropName.LICENSE_COUNT) : 1);
            if (featureInfo.haveValue(PropName.PARTIAL_DESIRED_FEATURE)) {
                desired[idx].setPartial(true);
            }
        }
        return desired;
    }

    /**
     * Set the list of additional entitlements being requested if new entitlements are being requested.
     * 
     * @param desiredFeatures list of features desired for this request
     */
    public void setDesiredFeatures(FeatureInfo[] desiredFeatures) {

        writeFeatures(desiredFeatures, PropName.CAPABILITY_DESIRED_FEATURES);
    }

    /**
     * Set the list of existing entitlements that are now considered to be active.
     * 
     * @param existingFeatures list of currently valid features
     */
    public void setExistingFeatures(FeatureInfo[] existingFeatures) {
        writeFeatures(existingFeatures, PropName.CAPABILITY_EXISTING_FEATURES);
    }

    /**
     * The count is always written explicitly, and the partial flag is written only as a presence
     * value, matching readFeatures. A null array throws NullPointerException in the loop.
     */
    private void writeFeatures(FeatureInfo[] featureInfos, PropName featurePropName) {
        PropertyMap featureList = properties.setStructValue(featurePropName);
        for (FeatureInfo featureInfo : featureInfos) {
            PropertyMap desiredFeatureInfo = featureList.addStructValue(PropName.FEATURE_INFO);
            desiredFeatureInfo.setStringValue(PropName.LICENSE_NAME, featureInfo.getName());
            desiredFeatureInfo.setStringValue(PropName.LICENSE_VERSION, featureInfo.getVersion());
            desiredFeatureInfo.setLongValue(PropName.LICENSE_COUNT, featureInfo.getLongCount());
            if (featureInfo.getPartial()) {
                desiredFeatureInfo.setNullValue(PropName.PARTIAL_DESIRED_FEATURE);
            }
        }
    }

    /**
     * Get the borrow interval for a this checkout request.
     * 
     * @return Borrow interval for this request
     */
    public int getBorrowInterval() {
        return properties.getIntValue(PropName.BORROW_INTERVAL);
    }

    /**
     * Set the borrow interval for this checkout request.
     * 
     * @param borrowInterval Borrow interval for this request
     */
    public void setBorrowInterval(int borrowInterval) {
        properties.setIntValue(PropName.BORROW_INTERVAL, borrowInterval);
    }

    /**
     * Get the expiration granularity of any requested entitlements.
     * 
     * @return Expiration granularity for requested entitlements
     */
    public ExpirationValidation getExpirationGranularity() {
        if (properties.haveValue(PropName.EXPIRATION_GRANULARITY)) {
            // When absent this defaults to DAY; otherwise the findId result is returned as is.
            return ExpirationValidation.findId(properties.getIntValue(PropName.EXPIRATION_GRANULARITY));
        }
        return ExpirationValidation.DAY;
    }

    /**
     * Does this request message know about the desired expiration units?
     * 
     * @return true if the expiration units were provided in the request
     */
    public boolean haveExpirationUnits() {
        // Messages from a library below major version 3 count as having units even without the
        // property.
        return properties.haveValue(PropName.EXPIRATION_GRANULARITY) || properties.readFneVersion().getMajorVersion() < 3;
    }

    /**
     * Get the expiration units to be used, defaulting to DAY if there was an error or it was not requested.
     * 
     * @return Expiration units of any newly generated entitlements.
     */
    public ExpirationUnits getExpirationUnits() {
        // EXPIRATION_GRANULARITY is read both as ExpirationValidation and as ExpirationUnits, and
        // it falls back to DAY when it is absent or findId gives null.
        ExpirationUnits retVal = getBorrowGranularity();
        return retVal == null ? ExpirationUnits.DAY : retVal;
    }

    /**
     * Get the granularity used for reporting checkouts related to this request.
     * 
     * @return Granularity to be used or null if none was provided
     */
    public ExpirationUnits getBorrowGranularity() {
        if (properties.haveValue(PropName.EXPIRATION_GRANULARITY)) {
            return ExpirationUnits.findId(properties.getIntValue(PropName.EXPIRATION_GRANULARITY));
        }
        return null;
    }

    /**
     * Set the expiration granularity to be used for any requested entitlements.
     * 
     * @param granularity Expiration units to be used for entitlements
     */
    public void setExpirationGranularity(ExpirationValidation granularity) {
        // This shares the EXPIRATION_GRANULARITY key with setBorrowGranularity and
        // setExpirationUnits, so the last call wins. A null argument throws.
        properties.setIntValue(PropName.EXPIRATION_GRANULARITY, granularity.getId());
    }

    /**
     * Set the expiration units to be used for any newly requested entitlements (same as setBorrowGranularity).
     * 
     * @param units Expiration units to be used for entitlements
     */
    public void setExpirationUnits(ExpirationUnits units) {
        this.setBorrowGranularity(units);
    }

    /**
     * Set the granularity to be used for expiration of borrowed entitlements (same as setExpirationUnits).
     * 
     * @param granularity Expiration units to be used for borrowed entitlements
     */
    public void setBorrowGranularity(ExpirationUnits granularity) {
        // Passing null removes the granularity, so getBorrowGranularity then returns null and
        // getExpirationUnits returns DAY.
        if (granularity == null) {
            properties.removeAllValues(PropName.EXPIRATION_GRANULARITY);
        }
        else {
            properties.setIntValue(PropName.EXPIRATION_GRANULARITY, granularity.getId());
        }
    }

    /**
     * Get the type of machine on which the licensing client is running, defaulting to UNKNOWN if a value was not provided.
     * 
     * @return Type of machine requesting (virtual, physical, or unknown)
     */
    public MachineType getMachineType() {
        MachineType machType = null;
        if (properties.haveValue(PropName.MACHINE_TYPE)) {
            // An absent value, or a null from findId, falls back to UNKNOWN.
            machType = MachineType.findId(properties.getIntValue(PropName.MACHINE_TYPE));
        }
        return machType == null ? MachineType.UNKNOWN : machType;
    }

    /**
     * Set the machine type of machine making this request.
     * 
     * @param machineType Machine type of machine making the request
     */
    public void setMachineType(MachineType machineType) {
        properties.setIntValue(PropName.MACHINE_TYPE, machineType.getId());
    }

    /**
     * If the client is detected as running as a virtual machine, get any virtual machine information that was collected by the client
     * 
     * @return Dictionary of VM properties, or null if none were collected.
     */
    public Dictionary getVmInfo() {
        return properties.getDictionaryValue(PropName.VIRTUAL_MACHINE_INFO);
    }

    /**
     * If the client was able to collect virtual machine information (e.g. host id, etc) and it is running as a virtual machine, set that
     * data here.
     * 
     * @param vmInfo Dictionary of VM properties collected by the client
     */
    public void setVmInfo(Dictionary vmInfo) {
        properties.setDictionaryValue(vmInfo, PropName.VIRTUAL_MACHINE_INFO);
    }

    /**
     * If the client is detected as running as a trusted software service, get the trusted storage flag. A SAAS or GLS client profile
     * type also counts as trusted.
     * 
     * @return true if this is a trusted software service client
     */
    public boolean isTrusted() {
        // The TRUSTED_CLIENT presence flag wins. Without it, a SAAS or GLS client profile type
        // also counts as trusted.
        if (properties.haveValue(PropName.TRUSTED_CLIENT)) {
            return true;
        }
        ClientProfileType profileType = ClientProfileType.findId(properties.getIntValue(PropName.CLIENT_PROFILE_TYPE));
        return profileType == ClientProfileType.SAAS || profileType == ClientProfileType.GLS;
    }

    /**
     * If the client is known to be a trusted software service, set the trusted storage flag and the SAAS client profile type.
     * 
     * @param trustedStorage true if this is a trusted software service client
     */
    public void setTrusted(boolean trustedStorage) {
        if (trustedStorage) {
            // true writes both the SAAS profile and the flag. false removes both properties, which
            // also clears a GLS profile, so isTrusted then returns false.
            properties.setIntValue(PropName.CLIENT_PROFILE_TYPE, ClientProfileType.SAAS.getId());
            properties.setNullValue(PropName.TRUSTED_CLIENT);
        }
        else {
            properties.removeAllValues(PropName.CLIENT_PROFILE_TYPE);
            properties.removeAllValues(PropName.TRUSTED_CLIENT);
        }
    }

    /**
     * Get the operation requested (report, request, or alarm)
     * 
     * @return Requested operation, defaulting to REQUEST if the client didn't specify
     */
    public RequestOperation getRequestOperation() {
        // NO_LICENSE_REQUIRED means REPORT; an explicit REQUEST_OPERATION takes precedence
        RequestOperation requestOperation = null;
        if (properties.haveValue(PropName.NO_LICENSE_REQUIRED)) {
            requestOperation = RequestOperation.REPORT;
        }
        if (properties.haveValue(PropName.REQUEST_OPERATION)) {
            requestOperation = RequestOperation.findId(properties.getIntValue(PropName.REQUEST_OPERATION));
        }
        // A null from findId for an unrecognised operation also falls back to REQUEST.
        return requestOperation == null ? RequestOperation.REQUEST : requestOperation;
    }

    /**
     * Set the capability operation being requested (report, request, or alarm)
     * 
     * @param requestOperation REQUEST, REPORT, or ALARM
     */
    public void setRequestOperation(RequestOperation requestOperation) {
        properties.setIntValue(PropName.REQUEST_OPERATION, requestOperation.getId());
    }

    /**
     * Does the client want a buffered response?
     * 
     * @return true if a buffered response is needed
     */
    public boolean isBufferResponseNeeded() {
        return properties.haveValue(PropName.SERVED_BUFFER);
    }

    /**
     * Set whether the client wants a buffered response.
     * 
     * @param hasComponents true if a buffered response is needed
     */
    public void setBufferResponseNeeded(boolean hasComponents) {

        // This is a presence flag: true stores a null value and false removes it.
        if (hasComponents) {
            properties.setNullValue(PropName.SERVED_BUFFER);
        }
        else {
            properties.removeAllValues(PropName.SERVED_BUFFER);
        }

    }

    /**
     * Is overage control enabled on the server serving this request or unknown?
     * 
     * @return Overage control flag
     */
    public boolean isOverageControlEnabled() {
        return this.properties.haveValue(PropName.SERVER_OVERAGE_CONTROL_ENABLED);
    }

    /**
     * Is overage control enabled on the server serving this request or unknown?
     * 
     * @param overageControlEnabled overage control flag
     */
    public void setOverageControlEnabled(boolean overageControlEnabled) {
        // This is a presence flag: true stores a null value and false removes it.
        if (overageControlEnabled) {
            properties.setNullValue(PropName.SERVER_OVERAGE_CONTROL_ENABLED);
        }
        else {
            this.properties.removeAllValues(PropName.SERVER_OVERAGE_CONTROL_ENABLED);
        }
    }

    /**
     * Get the maintenance interval end, if it was specified by the server
     * 
     * @return Maintenance interval end date, if specified
     */
    public Timestamp getMaintenanceIntervalEnd() {

        if (properties.haveValue(PropName.MAINTENANCE_INTERVAL_END)) {
            return properties.getTimestampValue(PropName.MAINTENANCE_INTERVAL_END);
        }
        return null;
    }

    /**
     * Set the maintenance interval end, if it was specified by the server
     * 
     * @param maintIntervalEnd Maintenance interval end date, if specified
     */
    public void setMaintenanceIntervalEnd(Timestamp maintIntervalEnd) {

        // A zero-second timestamp means "none" and removes the value, so the getter then returns
        // null. A null argument throws.
        if (maintIntervalEnd.getSeconds() != 0) {
            properties.setTimestampValue(PropName.MAINTENANCE_INTERVAL_END, maintIntervalEnd);
        }
        else {
            properties.removeAllValues(PropName.MAINTENANCE_INTERVAL_END);
        }
    }

    public int getServerInstance() {
        return properties.getIntValue(PropName.SERVER_INSTANCE);
    }

    public void setServerInstance(int serverInstance) {
        this.properties.setIntValue(PropName.SERVER_INSTANCE, serverInstance);
    }

    /**
     * Get the binding grace period end date
     * 
     * @return Binding grace period end, possibly null
     */
    public Timestamp getBindingGracePeriodEnd() {

        if (properties.haveValue(PropName.BINDING_GRACE_PERIOD_END)) {
            return properties.getTimestampValue(PropName.BINDING_GRACE_PERIOD_END);
        }
        return null;
    }

    /**
     * Set the binding grace interval end
     * 
     * @param bindingGraceIntervalEnd Binding grace interval end
     */
    public void setBindingGracePeriodEnd(Timestamp bindingGraceIntervalEnd) {

        // A zero-second timestamp writes nothing and leaves any value already stored in place. A
        // null argument throws.
        if (bindingGraceIntervalEnd.getSeconds() != 0) {
            properties.setTimestampValue(PropName.BINDING_GRACE_PERIOD_END, bindingGraceIntervalEnd);
        }
    }

    /**
     * Get the binding break type (whether and how revocations are reported when breaking bindings or for other device license management
     * activity)
     * 
     * @return type of binding break/revocation notification
     */
    public BindingBreakType getBindingBreakType() {

        if (properties.haveValue(PropName.BINDING_BREAK_TYPE)) {
            return BindingBreakType.findId(properties.getIntValue(PropName.BINDING_BREAK_TYPE));
        }
        // When absent this defaults to NO.
        return BindingBreakType.NO;
    }

    /**
     * Set the binding break type (whether and how revocations are reported when breaking bindings or for other device license management
     * activity)
     * 
     * @param bindingBreakType type of binding break/revocation notification
     */
    public void setBindingBreakType(BindingBreakType bindingBreakType) {
        properties.setIntValue(PropName.BINDING_BREAK_TYPE, bindingBreakType.getId());
    }

    /**
     * If the client makes a binding based on its primary id, get the backup id if one was specified
     * 
     * @return backup id to be used for the binding
     */
    public HostId getBackupServerId() {
        // Returns null when no backup server struct is stored.
        if (properties.haveValue(PropName.BACKUP_SERVER)) {
            return HostId.newInstance(properties.getStructValue(PropName.BACKUP_SERVER));
        }
        return null;
    }

    /**
     * If the client makes a binding based on its primary id, set the backup id to be used.
     * 
     * @param backupServerId backup id to be used for the binding
     */
    public void setBackupServerId(HostId backupServerId) {
        HostIdStruct backupServerIdStruct = new HostIdStruct(backupServerId);
        // Only the properties at index 0 of the built struct are stored under BACKUP_SERVER.
        properties.setStructValue(PropName.BACKUP_SERVER, backupServerIdStruct.getProperties(0));
    }

    /**
     * Do we need to request all capabilities regardless of whether this client has any reported inventory?
     * 
     * @param getAllCapabilities true if all capabilities should be requested
     */
    public void setRequestAll(boolean getAllCapabilities) {
        // This is a presence flag: true stores a null value and false removes it.
        if (getAllCapabilities) {
            properties.setNullValue(PropName.CAPABILITY_DESIRED_FEATURES_ALL);
        }
        else {
            properties.removeAllValues(PropName.CAPABILITY_DESIRED_FEATURES_ALL);
        }
    }

    /**
     * Do we need to request all capabilities regardless of whether this client has any reported inventory?
     * 
     * @return true if all capabilities should be provided regardless of reported onboard inventory
     */
    public boolean isRequestAll() {
        return properties.haveValue(PropName.CAPABILITY_DESIRED_FEATURES_ALL);
    }

    /**
     * Get the name of the requesting host.
     *
     * @return host name, or null if not sent
     */
    public String getHostName() {
        return properties.getStringValueOrNull(PropName.HOST_NAME);
    }

    /**
     * Get the type of the requesting host.
     *
     * @return host type, or null if not sent
     */
    public String getHostType() {
        return properties.getStringValueOrNull(PropName.HOST_TYPE);
    }

    /**
     * Set the name of the requesting host.
     *
     * @param hostName host name
     */
    public void setHostName(String hostName) {
        properties.setStringValue(PropName.HOST_NAME, hostName);
    }

    /**
     * Set the type of the requesting host.
     *
     * @param hostType host type
     */
    public void setHostType(String hostType) {
        properties.setStringValue(PropName.HOST_TYPE, hostType);
    }
}
