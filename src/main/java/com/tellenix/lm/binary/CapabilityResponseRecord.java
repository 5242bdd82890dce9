package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.MachineType;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.SharedConstants.PropTimeUnits;
import com.tellenix.lm.signer.Signer;

/**
 * Capability response message. It is either a plain capability response,
 * a served capability response carrying {@link ServedFeature} elements, or a
 * buffered capability response.
 */
public class CapabilityResponseRecord extends FeatureRecord {

    /**
     * Construct capability response message.
     */
    public CapabilityResponseRecord() {
        // With no signer and a lifetime of 0, the last update time of 0 makes the record stamp
        // itself with the current clock time at construction.
        this(null, 0, 0, 0);
    }

    /**
     * Construct capability response message.
     *
     * @param lifetime
     *            lifetime in seconds
     */
    public CapabilityResponseRecord(int lifetime) {
        this(null, lifetime, 0, 0);
    }

    /**
     * Construct capability response message.
     *
     * @param lifetime
     *            lifetime in seconds
     * @param lastUpdateTime
     *            epoch in seconds, when last update was done
     */
    public CapabilityResponseRecord(int lifetime, long lastUpdateTime) {
        this(null, lifetime, lastUpdateTime, 0);
    }

    /**
     * Construct capability response message.
     *
     * @param lifetime
     *            lifetime in seconds
     * @param lastUpdateTime
     *            epoch in seconds, when last update was done
     * @param lastUpdateTimeMillis
     *            milliseconds second part of last update time, to be added to epoch to get time
     */
    public CapabilityResponseRecord(int lifetime, long lastUpdateTime, int lastUpdateTimeMillis) {
        this(null, lifetime, lastUpdateTime, lastUpdateTimeMillis);
    }

    /**
     * Construct capability response message.
     *
     * @param signer
     *            signer for the message
     * @param lifetime
     *            lifetime in seconds
     */
    public CapabilityResponseRecord(Signer signer, int lifetime) {
        this(signer, lifetime, 0, 0);
    }

    /**
     * Construct capability response message.
     *
     * @param signer
     *            signer for the message
     * @param lifetime
     *            lifetime in seconds
     * @param lastUpdateTime
     *            epoch in seconds, when last update was done
     */
    public CapabilityResponseRecord(Signer signer, int lifetime, long lastUpdateTime) {
        this(signer, lifetime, lastUpdateTime, 0);
    }

    /**
     * Construct capability response message.
     *
     * @param signer
     *            signer for the message
     * @param lifetime
     *            lifetime in seconds
     * @param lastUpdateTime
     *            epoch in seconds, when last update was done
     * @param lastUpdateTimeMillis
     *            milliseconds second part of last update time, to be added to epoch to get time
     */
    public CapabilityResponseRecord(Signer signer, int lifetime, long lastUpdateTime, int lastUpdateTimeMillis) {
        this(signer, lifetime, lastUpdateTime, lastUpdateTimeMillis, false);
    }

    /**
     * Construct capability response message.
     *
     * @param signer
     *            signer for the message
     * @param lifetime
     *            lifetime in seconds
     * @param lastUpdateTime
     *            epoch in seconds, when last update was done
     * @param buffer
     *            true if this is buffered response, otherwise false.
     */
    public CapabilityResponseRecord(Signer signer, int lifetime, long lastUpdateTime, boolean buffer) {
        this(signer, lifetime, lastUpdateTime, 0, buffer);
    }

    /**
     * Construct capability response message.
     *
     * @param signer
     *            signer for the message
     * @param lifetime
     *            lifetime in seconds
     * @param lastUpdateTime
     *            timestamp of the last update
     * @param buffer
     *            true if this is buffered response, otherwise false.
     */
    public CapabilityResponseRecord(Signer signer, int lifetime, Timestamp lastUpdateTime, boolean buffer) {
        this(signer, lifetime, buffer);
        // The timestamp is applied only after the shared constructor has built the property map;
        // null means the current time.
        setLastUpdateTimestamp(lastUpdateTime);
    }

    /**
     * Construct capability response message.
     *
     * @param signer
     *            signer for the message
     * @param lifetime
     *            lifetime in seconds
     * @param lastUpdateTime
     *            epoch in seconds, when last update was done
     * @param lastUpdateTimeMillis
     *            milliseconds second part of last update time, to be added to epoch to get time
     * @param buffer
     *            true if this is buffered response, otherwise false.
     */
    public CapabilityResponseRecord(Signer signer, int lifetime, long lastUpdateTime, int lastUpdateTimeMillis, boolean buffer) {
        this(signer, lifetime, buffer);
        // Seconds of 0 or less select the current time and drop the given milliseconds.
        setLastUpdateTime(lastUpdateTime, lastUpdateTimeMillis);
    }

    private CapabilityResponseRecord(Signer signer, int lifetime, boolean buffer) {
        // Only plain and buffered types can be chosen here; a served response is reached
        // afterwards through setServed(true).
        super(signer, buffer ? PropMessageType.BUFFER_CAPABILITY_RESPONSE : PropMessageType.CAPABILITY_RESPONSE);
        // initDefaults fixes which properties hold the target and source ids; the message is then
        // marked as back-office signed before the lifetime is stored.
        initDefaults();
        setBackOfficeSource();
        setLifetime(lifetime);
    }

    /**
     * Constructor from capability response messages. Can be buffered response
     * or full capability response.
     *
     * @param props
     *            contained message to be wrapped.
     * @param featureSigSource
     *            signer for features
     * @param signer
     *            to be used for signing wrapped message
     */
    public CapabilityResponseRecord(PropertyMap props, Signer featureSigSource, Signer signer) {
        super(props);
        // Parsed messages receive the same id property names and the same metered and overdraft
        // allowances as newly built ones.
        initDefaults();
        this.featureSigner = featureSigSource;
        // Features are always treated as back-office signed, whatever the wrapped message reports
        // as its own signature source.
        this.featureSigSource = PropSigSource.BACK_OFFICE;
        // When the message itself is back-office signed, the feature signer also signs the message
        // and the signer argument is not used.
        this.signer = getSignatureSource() == PropSigSource.BACK_OFFICE ? featureSigSource : signer;
    }

    /**
     * Constructor from capability response messages. Can be buffered response
     * or full capability response.
     *
     * @param props
     *            contained message to be wrapped.
     */
    public CapabilityResponseRecord(PropertyMap props) {
        // No signers are attached, so a message wrapped this way has null feature and message
        // signers.
        this(props, null, null);
    }

    /**
     * Any of the three capability response types is accepted, so served and buffered messages can
     * also be wrapped by this class.
     */
    public static boolean isValidMessageType(PropertyMap props) {
        return props.isMessageType(PropMessageType.CAPABILITY_RESPONSE) || props.isMessageType(PropMessageType.SERVED_CAPABILITY_RESPONSE)
                || props.isMessageType(PropMessageType.BUFFER_CAPABILITY_RESPONSE);
    }

    private void initDefaults() {
        // Target ids live under the request host id properties; the transaction id accessors below
        // read and write these same properties.
        this.targetIdProp = PropName.REQUEST_HOST_ID;
        this.targetIdTypeProp = PropName.REQUEST_HOST_ID_TYPE;
        // The sending server's id is the source id.
        this.sourceIdProp = PropName.SERVER_ID;
        this.sourceIdTypeProp = PropName.SERVER_ID_TYPE;
        setMeteredFeaturesAllowed(true);
        setOverdraftAllowed(true);
    }

    /**
     * Check whether the message type is served capability response.
     *
     * @return true if served message false otherwise.
     */
    public boolean isServed() {
        return propertyMap.isMessageType(PropMessageType.SERVED_CAPABILITY_RESPONSE);
    }

    /**
     * When as true it will set message type to served, otherwise to capability
     * response.
     *
     * @param served
     *            to be set as served message type
     */
    public void setServed(boolean served) {
        // Served and buffered are mutually exclusive: setServed(false) also turns a buffered
        // response into a plain one. The field and the map are both updated so they agree.
        messageType = served ? PropMessageType.SERVED_CAPABILITY_RESPONSE : PropMessageType.CAPABILITY_RESPONSE;
        propertyMap.setMessageType(messageType);
    }

    /**
     * Check whether the message type is buffer capability response.
     *
     * @return true if buffer response, false otherwise.
     */
    public boolean isBufferResponse() {
        return propertyMap.isMessageType(PropMessageType.BUFFER_CAPABILITY_RESPONSE);
    }

    /**
     * When as true it will set message type to buffer response, otherwise to
     * capability response.
     *
     * @param buffer
     *            set as buffer message type
     */
    public void setBufferResponse(boolean buffer) {
        // Passing false also clears a served type, leaving a plain capability response.
        messageType = buffer ? PropMessageType.BUFFER_CAPABILITY_RESPONSE : PropMessageType.CAPABILITY_RESPONSE;
        propertyMap.setMessageType(messageType);
    }

    @Override
    public FneVersion getFneVersion() {
        return propertyMap.getFneVersion();
    }

    /**
     * Vendor dictionary used for decoding this message.
     *
     * @return vendor dictionary
     * @see com.tellenix.lm.binary.Dictionary
     */
    public Dictionary getVendorDictionary() {
        return propertyMap.getDictionaryValue(PropName.DICTIONARY);
    }

    /**
     * Set vendor's dictionary used for decoding this message.
     *
     * @param dictionary
     *            vendor dictionary
     * @see com.tellenix.lm.binary.Dictionary
     */
    public void setVendorDictionary(Dictionary dictionary) {
        propertyMap.setDictionaryValue(dictionary, PropName.DICTIONARY);
    }

    /**
     * Transaction ids share the target id properties, so setting one replaces the request host id
     * and vice versa.
     */
    public String[] getTransactionIds() {
        return this.getTargetIds();
    }

    public void setTransactionId(String transactionId) {
        this.setTargetId(transactionId);
    }

    public void setTransactionIds(String[] transactionIds) {
        this.setTargetIds(transactionIds);
    }

    public HostIdType getTransactionIdType() {
        return this.getTargetIdType();
    }

    public void setTransactionIdType(HostIdType idType) {
        this.setTargetIdType(idType);
    }

    /**
     * Get lifetime of the message in seconds.
     *
     * @return seconds of lifetime
     */
    public int getLifetime() {
        return propertyMap.getIntValue(PropName.CAPABILITY_RESPONSE_LIFETIME);
    }

    /**
     * Set lifetime of the message in seconds.
     *
     * @param lifetime in seconds
     */
    public void setLifetime(int lifetime) {
        propertyMap.setIntValue(PropName.CAPABILITY_RESPONSE_LIFETIME, lifetime);
    }

    /**
     * Get last update time.
     *
     * @return epoch time in seconds
     */
    public long getLastUpdateTime() {
        return propertyMap.getLongValue(PropName.LAST_RESPONSE_TIME_LOW);
    }

    /**
     * Get last update time milliseconds.
     *
     * @return milliseconds second part of last update time
     */
    public int getLastUpdateTimeMilliSeconds() {
        return propertyMap.getIntValue(PropName.LAST_RESPONSE_TIME_MILLISECONDS);
    }

    /**
     * Get last update time.
     *
     * @return timestamp of the last updated time
     */
    public Timestamp getLastUpdateTimestamp() {
        // Seconds and milliseconds are stored apart and joined here; 5 s and 123 ms give 5123 ms.
        return new Timestamp(getLastUpdateTime() * 1000 + getLastUpdateTimeMilliSeconds(), PropTimeUnits.MILLISECONDS);
    }

    /**
     * Set last update time.
     *
     * @param epochSeconds
     *            epoch in seconds, or 0 or less to use the current time
     */
    public void setLastUpdateTime(long epochSeconds) {
        setLastUpdateTime(epochSeconds, 0);
    }

    /**
     * Set last update time.
     *
     * @param epochSeconds
     *            epoch in seconds, or 0 or less to use the current time
     * @param epochMilliSeconds
     *            milliseconds second part of epoch. Ignored if epochSeconds is 0 or less,
     *            or if it is outside 0 to 999.
     */
    public void setLastUpdateTime(long epochSeconds, int epochMilliSeconds) {
        long s = epochSeconds;
        int i = 0;
        // A non-positive seconds value means now: both parts come from the clock, e.g. 5123 ms
        // gives s = 5 and i = 123, and the given milliseconds are ignored.
        if(epochSeconds <= 0) {
            long t = System.currentTimeMillis();
            s = t / 1000;
            i = (int)(t % 1000);
        } else if(epochMilliSeconds >= 0 && epochMilliSeconds <= 999) {
            i = epochMilliSeconds;
        }
        propertyMap.setLongValue(PropName.LAST_RESPONSE_TIME_LOW, s);
        propertyMap.setIntValue(PropName.LAST_RESPONSE_TIME_MILLISECONDS, i);
    }

    /**
     * Set last update time.
     *
     * @param timestamp
     *            timestamp, or null to use the current time
     */
    public void setLastUpdateTimestamp(Timestamp timestamp) {
        if(timestamp == null) {
            setLastUpdateTime(0, 0);
            return;
        }
        // Only the sub-second remainder is passed; a negative remainder falls outside 0 to 999 and
        // is stored as 0.
        setLastUpdateTime(timestamp.getSeconds(), (int)(timestamp.getMilliseconds() % 1000));
    }

    /**
     * If the server is a VM, return the type of the VM.
     *
     * @return MachineType enumeration, UNKNOWN if not set or not recognized
     */
    public MachineType getMachineType() {
        MachineType machineType = null;
        // An absent property and an id that findId does not match both yield UNKNOWN, so callers
        // never get null.
        if(propertyMap.haveValue(PropName.MACHINE_TYPE)) {
            machineType = MachineType.findId((propertyMap.getIntValue(PropName.MACHINE_TYPE)));
        }
        return machineType != null ? machineType : MachineType.UNKNOWN;
    }

    /**
     * If the server is a VM, set the type of the VM.
     *
     * @param machineType
     *            MachineType enumeration that specifies the VM type
     */
    public void setMachineType(MachineType machineType) {
        // A null machine type throws NullPointerException here.
        propertyMap.setIntValue(PropName.MACHINE_TYPE, machineType.getId());
    }

    /**
     * Get the information about the VM underlying the server.
     *
     * @return information about the VM
     */
    public Dictionary getVmInfo() {
        return propertyMap.getDictionaryValue(PropName.VIRTUAL_MACHINE_INFO);
    }

    /**
     * Set the information about the VM underlying the server.
     *
     * @param vmInfo
     *            information about the VM.
     */
    public void setVmInfo(Dictionary vmInfo) {
        propertyMap.setDictionaryValue(vmInfo, PropName.VIRTUAL_MACHINE_INFO);
    }

    /**
     * Get suggested interval how often client should try to renew response.
     *
     * @return interval in seconds
     */
    public int getRenewInterval() {
        return propertyMap.getIntValue(PropName.SERVER_LICENSE_RENEW_INTERVAL);
    }

    /**
     * Set suggested interval how often client should try to renew response.
     *
     * @param interval
     *            in seconds
     */
    public void setRenewInterval(int interval) {
        propertyMap.setIntValue(PropName.SERVER_LICENSE_RENEW_INTERVAL, interval);
    }

    /**
     * Get name of the server.
     *
     * @return server name
     */
    public String getServerName() {
        return propertyMap.getStringValue(PropName.SERVER_NAME);
    }

    /**
     * Set name of the server.
     *
     * @param serverName
     *            server name
     */
    public void setServerName(String serverName) {
        propertyMap.setStringValue(PropName.SERVER_NAME, serverName);
    }

    /**
     * Get Primary Server URI of the server.
     *
     * @return primary server URI
     */
    public String getServerPrimaryURI() {
        return propertyMap.getStringValue(PropName.SERVER_MAIN_URI);
    }

    /**
     * Set primary server URI.
     *
     * @param primaryURI
     *            primary server URI
     */
    public void setServerPrimaryURI(String primaryURI) {
        propertyMap.setStringValue(PropName.SERVER_MAIN_URI, primaryURI);
    }

    /**
     * Get Backup Server URI of the backup server.
     *
     * @return backup server URI
     */
    public String getServerBackupURI() {
        return propertyMap.getStringValue(PropName.SERVER_BACKUP_URI);
    }

    /**
     * Set backup server URI.
     *
     * @param backupURI
     *            backup server URI
     */
    public void setServerBackupURI(String backupURI) {
        propertyMap.setStringValue(PropName.SERVER_BACKUP_URI, backupURI);
    }

    /**
     * Appends, so repeated calls add several served features; the message type is not switched to
     * served.
     */
    public void addServedFeature(ServedFeature feature) {
        propertyMap.addStructValue(PropName.SERVED_LICENSE, feature);
    }

    /**
     * Check whether client should display a confirmation message.
     *
     * @return true when confirmation request is needed,
     *         otherwise false
     */
    public boolean isConfirmationRequestNeeded() {
        // The flag is a value-less property: its presence means true.
        return propertyMap.haveValue(PropName.CONFIRMATION_REQUEST_NEEDED);
    }

    /**
     * Set that client should display confirmation message.
     *
     * @param isNeeded
     *            true when confirmation request is needed
     */
    public void setConfirmationRequestNeeded(boolean isNeeded) {
        if(isNeeded) {
            propertyMap.setNullValue(PropName.CONFIRMATION_REQUEST_NEEDED);
        } else {
            // False removes every value of the property, so the flag reads false afterwards.
            propertyMap.removeAllValues(PropName.CONFIRMATION_REQUEST_NEEDED);
        }
    }

    /**
     * Check whether clone suspect exists
     *
     * @return true when there is suspect, otherwise false
     */
    public boolean isCloneSuspect() {
        return propertyMap.haveValue(PropName.CLONE_SUSPECT);
    }

    /**
     * Set that activation server is suspected of being cloned
     *
     * @param isCloned
     *            true when clone is suspected
     */
    public void setCloneSuspect(boolean isCloned) {
        // Same presence-flag encoding as the confirmation request.
        if(isCloned) {
            propertyMap.setNullValue(PropName.CLONE_SUSPECT);
        } else {
            propertyMap.removeAllValues(PropName.CLONE_SUSPECT);
        }
    }

    /**
     * Get correlation id
     *
     * @return correlation id or null
     */
    public String getCorrelationId() {
        // Unlike the server name and URI getters, this one returns null when the value is absent.
        return propertyMap.getStringValueOrNull(PropName.CORRELATION_ID);
    }

    /**
     * Set correlation id
     *
     * @param strCorrelationId
     *            correlation id
     */
    public void setCorrelationId(String strCorrelationId) {
        propertyMap.setStringValue(PropName.CORRELATION_ID, strCorrelationId);
    }

    /**
     * Get enterprise identification
     *
     * @return enterprise identification or null
     */
    public String getEnterpriseId() {
        return propertyMap.getStringValueOrNull(PropName.ENTERPRISE_ID);
    }

    /**
     * Set enterprise identification
     *
     * @param strEnterpriseId
     *            enterprise identification
     */
    public void setEnterpriseId(String strEnterpriseId) {
        propertyMap.setStringValue(PropName.ENTERPRISE_ID, strEnterpriseId);
    }

    /**
     * Get requestor id
     *
     * @return requestor id or null
     */
    public String getRequestorId() {
        return propertyMap.getStringValueOrNull(PropName.REQUESTOR_ID);
    }

    /**
     * Set requestor id
     *
     * @param strRequestorId
     *            requestor id
     */
    public void setRequestorId(String strRequestorId) {
        propertyMap.setStringValue(PropName.REQUESTOR_ID, strRequestorId);
    }

    /**
     * Get server instance
     *
     * @return server instance
     */
    public int getServerInstance() {
        return propertyMap.getIntValue(PropName.SERVER_INSTANCE);
    }

    /**
     * Set server instance.
     *
     * @param serverInstance
     *            server instance
     */
    public void setServerInstance(int serverInstance) {
        propertyMap.setIntValue(PropName.SERVER_INSTANCE, serverInstance);
    }

    /**
     * Indicates that the client should ignore any bindings currently owned by
     * the server if any
     */
    public void resetBinding() {
        // Stored as a presence flag; this class offers no way to clear it again.
        propertyMap.setNullValue(PropName.RESET_BINDING);
    }

    /**
     * Is reset binding set.
     *
     * @return reset binding indication
     */
    public boolean isResetBindingSet() {
        return propertyMap.haveValue(PropName.RESET_BINDING);
    }

    /**
     * Mark or unmark this message as a preview response.
     */
    public void setPreviewResponse(boolean previewResponse) {
        // Presence flag, encoded as for the confirmation request.
        if(previewResponse) {
            propertyMap.setNullValue(PropName.PREVIEW_RESPONSE);
        } else {
            propertyMap.removeAllValues(PropName.PREVIEW_RESPONSE);
        }
    }

    /**
     * Check whether this message is a preview response.
     *
     * @return true if it is the preview response otherwise false
     */
    public boolean isPreviewResponse() {
        return propertyMap.haveValue(PropName.PREVIEW_RESPONSE);
    }

}
