package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropTimeUnits;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Message record superclass
 */
public class MessageRecord extends SignedRecord {

    /**
     * Constructor from existing property map
     *
     * @param propertyMap   property map use to construct this object
     */
    public MessageRecord(Record.PropertyMap propertyMap) {
        // Only this constructor loads the status list from the map; the signer constructor keeps
        // the empty list created by the field initializer.
        super(propertyMap);
        initStatusList();
    }

    /**
     * Constructor with specified signer and message type.
     *
     * @param signer    signer
     * @param messageType   message type
     */
    public MessageRecord(Signer signer, PropMessageType messageType) {
        super(signer, messageType);
    }

    /**
     * Return the target ID.
     *
     * @return - Target ID.
     */
    public String getTargetId() {
        // Reads whichever property targetIdProp names; subclasses can redirect it, as the license
        // template does to the client ID.
        return propertyMap.getStringValue(targetIdProp);
    }

    /**
     * Return all target IDs.
     *
     * @return - Target IDs.
     */
    public String[] getTargetIds() {
        return propertyMap.getStringValues(targetIdProp);
    }

    /**
     * Set the target ID.
     *
     * @param targetId - Target ID.
     */
    public void setTargetId(String targetId) {
        // All existing target IDs are removed first, so this leaves exactly one.
        propertyMap.removeAllValues(targetIdProp);
        addTargetId(targetId);
    }

    /**
     * Set multiple target IDs.
     *
     * @param targetIds - Target ID (array).
     */
    public void setTargetIds(String[] targetIds) {
        propertyMap.removeAllValues(targetIdProp);
        // An empty array leaves the message with no target IDs.
        for(String id : targetIds) {
            addTargetId(id);
        }
    }

    /**
     * Add target ID.
     *
     * @param targetId - Target ID.
     */
    public void addTargetId(String targetId) {
        propertyMap.addStringValue(targetIdProp, targetId);
    }

    /**
     * Get the target ID type. STRING is returned if not set, UNKNOWN if the stored type is not recognized.
     *
     * @return - HostIdType
     */
    public HostIdType getTargetIdType() {
        // Absent reads as STRING, a stored but unrecognised id reads as UNKNOWN, and the result is
        // never null.
        if(!haveTargetIdType()) {
            return HostIdType.STRING;
        }

        HostIdType idt = HostIdType.findId(propertyMap.getIntValue(targetIdTypeProp));
        return idt == null ? HostIdType.UNKNOWN : idt;
    }

    /**
     * Does this message have a target ID type?
     *
     * @return Does target ID have a host ID type?
     */
    public boolean haveTargetIdType() {
        return propertyMap.haveValue(targetIdTypeProp);
    }

    /**
     * Set the target ID type for this message.
     *
     * @param type - HostIdType
     */
    public void setTargetIdType(HostIdType type) {
        // type must not be null, because its id is read here.
        propertyMap.setIntValue(targetIdTypeProp, type.getId());
    }

    /**
     * Get the source ID from this message.
     *
     * @return - source ID, or an empty string if not set.
     */
    public String getSourceId() {
        // Reports the primary source ID (index 0), or an empty string when no source ID is stored.
        HostId sourceHostId = getSourceHostId();
        return sourceHostId == null ? "" : sourceHostId.getValue();
    }

    /**
     * Set the source ID for this message.
     *
     * @param sourceId - source ID.
     */
    public void setSourceId(String sourceId) {
        // keep any current type
        setSourceHostId(HostId.newInstance(getSourceIdType(), sourceId));
    }

    /**
     * Get the type of the source ID.
     *
     * @return - HostIdType
     */
    public HostIdType getSourceIdType() {
        HostId sourceHostId = getSourceHostId();
        // With no source stored the type defaults to STRING, matching the fallback used by
        // getSourceHostIds.
        return sourceHostId == null ? HostIdType.STRING : sourceHostId.getType();
    }

    /**
     * Does this message have source ID?
     *
     * @return Does source ID have a host ID type?
     */
    public boolean haveSourceIdType() {
        // Either the single type property or the IDs list counts, because the list takes
        // precedence on read.
        return propertyMap.haveValue(sourceIdTypeProp) || propertyMap.haveValue(sourceIdsProp);
    }

    /**
     * Set source ID type.
     *
     * @param type - Type of the host ID
     */
    public void setSourceIdType(HostIdType type) {
        // keep any current id
        setSourceHostId(HostId.newInstance(type, getSourceId()));
    }

    /**
     * Get the backup source ID from this message.
     *
     * @return - source ID, or an empty string if not set.
     */
    public String getBkupSourceId() {
        HostId bkupSourceHostId = getBkupSourceHostId();
        return bkupSourceHostId == null ? "" : bkupSourceHostId.getValue();
    }

    /**
     * Set the backup source ID for this message.
     *
     * @param sourceId - source ID.
     */
    public void setBkupSourceId(String sourceId) {
        // keep any current type
        setBkupSourceHostId(HostId.newInstance(getBkupSourceIdType(), sourceId));
    }

    /**
     * Get the type of the backup source ID.
     *
     * @return - HostIdType
     */
    public HostIdType getBkupSourceIdType() {
        HostId bkupSourceHostId = getBkupSourceHostId();
        return bkupSourceHostId == null ? HostIdType.STRING : bkupSourceHostId.getType();
    }

    /**
     * Does this message have backup source ID?
     *
     * @return Does backup source ID have a host ID type?
     */
    public boolean haveBkupSourceIdType() {
        // A backup exists only as the second entry of the source list.
        return getSourceHostIds().size() >= 2;
    }

    /**
     * Set backup source ID type for this message.
     *
     * @param type - HostIdType
     */
    public void setBkupSourceIdType(HostIdType type) {
        // keep any current id
        setBkupSourceHostId(HostId.newInstance(type, getBkupSourceId()));
    }

    /**
     * Old {@code getTargetDeviceId()} method, which calls {@code getTargetId()}.
     *
     * @return - Target device ID.
     */
    public String getTargetDeviceId() {
        return getTargetId();
    }

    /**
     * Old {@code getTargetDeviceIds()} method, which calls {@code getTargetIds()}.
     *
     * @return - Target device IDs.
     */
    public String[] getTargetDeviceIds() {
        return getTargetIds();
    }

    /**
     * Old {@code setTargetDeviceId()} method, which calls {@code setTargetId()}.
     *
     * @param targetDeviceId - Target device ID.
     */
    public void setTargetDeviceId(String targetDeviceId) {
        setTargetId(targetDeviceId);
    }

    /**
     * Old {@code setTargetDeviceIds(String[])} method, which calls {@code setTargetIds(String[])}.
     *
     * @param targetDeviceIds - Target device ID (array).
     */
    public void setTargetDeviceIds(String[] targetDeviceIds) {
        setTargetIds(targetDeviceIds);
    }

    /**
     * Old {@code addTargetDeviceId()} method, which calls {@code addTargetId()}.
     *
     * @param targetDeviceId - Target device ID.
     */
    public void addTargetDeviceId(String targetDeviceId) {
        addTargetId(targetDeviceId);
    }

    /**
     * Old {@code getTargetDeviceIdType()} method, which calls {@code getTargetIdType()}.
     *
     * @return - Target device ID type.
     */
    public HostIdType getTargetDeviceIdType() {
        return getTargetIdType();
    }

    /**
     * Old {@code haveTargetDeviceIdType()} method, which calls {@code haveTargetIdType()}.
     *
     * @return does target device ID have type.
     */
    public boolean haveTargetDeviceIdType() {
        return haveTargetIdType();
    }

    /**
     * Old {@code setTargetDeviceIdType()} method, which calls {@code setTargetIdType()}.
     *
     * @param type - Target device ID type.
     */
    public void setTargetDeviceIdType(HostIdType type) {
        setTargetIdType(type);
    }

    /**
     * Old {@code getSourceDeviceId()} method, which calls {@code getSourceId()}.
     *
     * @return - Source device ID.
     */
    public String getSourceDeviceId() {
        return getSourceId();
    }

    /**
     * Old {@code setSourceDeviceId()} method, which calls {@code setSourceId()}.
     *
     * @param sourceDeviceId - Source device ID.
     */
    public void setSourceDeviceId(String sourceDeviceId) {
        setSourceId(sourceDeviceId);
    }

    /**
     * Old {@code getSourceDeviceIdType()} method, which calls {@code getSourceIdType()}.
     *
     * @return - Source device ID type.
     */
    public HostIdType getSourceDeviceIdType() {
        return getSourceIdType();
    }

    /**
     * Old {@code haveSourceDeviceIdType()} method, which calls {@code haveSourceIdType()}.
     *
     * @return does source device ID have type.
     */
    public boolean haveSourceDeviceIdType() {
        return haveSourceIdType();
    }

    /**
     * Old {@code setSourceDeviceIdType()} method, which calls {@code setSourceIdType()}.
     *
     * @param type - Source device ID type.
     */
    public void setSourceDeviceIdType(HostIdType type) {
        setSourceIdType(type);
    }

    /**
     * Gets the primary HostID in the list of HostIDs
     *
     * @return the primary HostID, or null if not defined
     */
    public HostId getSourceHostId() {
        List<HostId> sourceHostIds = getSourceHostIds();
        if (sourceHostIds.isEmpty()) {
            return null;
        }

        // The first entry is always the primary; the backup, if any, is second.
        return sourceHostIds.get(0);
    }

    /**
     * Sets the primary HostID in the list of HostIDs
     *
     * @param hostId The primary HostID to be set
     */
    public void setSourceHostId(HostId hostId) {
        // a null ID is passed on as an empty list
        if (hostId == null) {
            setSourceHostIds(new LinkedList<>());
        } else {
            List<HostId> sourceHostIds = getSourceHostIds();

            // add as the primary HostID (position 0 in the list)
            if (sourceHostIds.isEmpty()) {
                sourceHostIds.add(hostId);
            } else {
                // Only the primary is replaced; any backup at index 1 is kept.
                sourceHostIds.set(0, hostId);
            }

            // Written back so that both the IDs list and the single source ID and type pair
            // reflect the change.
            setSourceHostIds(sourceHostIds);
        }
    }

    /**
     * Gets the backup source HostID in the list of HostIDs
     *
     * @return the backup HostID, or null if not defined
     */
    public HostId getBkupSourceHostId() {
        List<HostId> sourceHostIds = getSourceHostIds();

        // has the backup ID not been set?
        if (sourceHostIds.size() < 2) {
            return null;
        }

        // Index 1 is the backup position, as filled by setBkupSourceHostId.
        return sourceHostIds.get(1);
    }

    /**
     * Sets the backup source HostID in the list of HostIDs
     * If no primary ID exists, the back office ID is used as the primary ID
     *
     * @param bkupSourceHostId The backup HostID
     */
    public void setBkupSourceHostId(HostId bkupSourceHostId) {
        List<HostId> sourceHostIds = getSourceHostIds();

        // set or clear the backup ID
        if (bkupSourceHostId == null) {
            if (sourceHostIds.size() >= 2) {
                // Only index 1 is removed; further entries shift down, and the primary is kept.
                sourceHostIds.remove(1);
            }
        } else {
            // create a dummy ID
            if (sourceHostIds.isEmpty()) {
                // A backup must sit at index 1, so a placeholder primary is inserted first; for
                // example, setting backup X on an empty list gives [BACK_OFFICE, X].
                sourceHostIds.add(HostId.newInstance(BACK_OFFICE_ID_TYPE, BACK_OFFICE_ID));
            }

            // add as the backup ID
            if (sourceHostIds.size() < 2) {
                sourceHostIds.add(bkupSourceHostId);
            } else {
                sourceHostIds.set(1, bkupSourceHostId);
            }
        }

        setSourceHostIds(sourceHostIds);
    }

    /**
     * Gets the list of source HostIDs
     * Note that the source IDs list takes precedence over the single source ID
     *
     * @return the list of HostIDs (maybe empty)
     */
    public List<HostId> getSourceHostIds() {
        // A new list is built on each call, so changes reach the map only through
        // setSourceHostIds.
        List<HostId> sourceHostIds = new LinkedList<>();

        // extract the source IDs list, or else the single source ID, if it exists
        if (propertyMap.haveValue(sourceIdsProp)) {
            HostIdStruct hostIdStruct = new HostIdStruct(propertyMap, sourceIdsProp);
            sourceHostIds = hostIdStruct.getHostIdsList();
        } else if (propertyMap.haveValue(sourceIdProp)) {
            // does the source ID type property exist?
            HostIdType hidt = HostIdType.STRING;
            if (propertyMap.haveValue(sourceIdTypeProp)) {
                // An unrecognised type id becomes UNKNOWN rather than null, while a missing type
                // property gives STRING.
                hidt = HostIdType.findId(propertyMap.getIntValue(sourceIdTypeProp));
                if (hidt == null) {
                    hidt = HostIdType.UNKNOWN;
                }
            }

            // extract source ID type/source ID pair
            // this is a single item list
            HostId hostId = HostId.newInstance(hidt, propertyMap.getStringValue(sourceIdProp));
            sourceHostIds.add(hostId);
        }

        return sourceHostIds;
    }

    /**
     * Sets the list of source HostIDs
     * Note that the source IDs list takes precedence over the single source ID
     *
     * @param sourceHostIds the list of HostIDs (not null or empty)
     *
     * @throws IllegalArgumentException if the list of HostIDs is empty
     */
    public void setSourceHostIds(List<HostId> sourceHostIds) {
        // An empty list is rejected before anything is written, so the map is not left half
        // updated; a null list fails here too.
        if (sourceHostIds.isEmpty()) {
            throw new IllegalArgumentException("Must specify at least one host ID");
        }

        // add the source IDs property; this takes precedence over the source ID type/source ID pair
        HostIdStruct hostIdStruct = new HostIdStruct(sourceHostIds);
        // The whole list is stored first, then its first entry is mirrored to the single source ID
        // and type pair, so code reading only the pair still sees the primary.
        hostIdStruct.setOnMap(propertyMap, sourceIdsProp);

        // replicate the first source HostID as the source ID type/source ID pair
        HostId sourceHostId = sourceHostIds.get(0);
        propertyMap.setIntValue(sourceIdTypeProp, sourceHostId.getType().getId());
        propertyMap.setStringValue(sourceIdProp, sourceHostId.getValue());
    }

    /**
     * Get the message time.
     *
     * @return Timestamp - Timestamp of message.
     */
    public Timestamp getMessageTime() {
        return propertyMap.getTimestampValue(SharedConstants.PropName.MESSAGE_TIME);
    }

    /**
     * Set the message time.
     *
     * @param time - Timestamp of message.
     */
    public void setMessageTime(Timestamp time) {
        propertyMap.setTimestampValue(SharedConstants.PropName.MESSAGE_TIME, time);
    }

    /**
     * Set the message time to the current time.
     */
    protected void initMessageTime() {
        // Stores the current time in milliseconds.
        setMessageTime(new Timestamp(System.currentTimeMillis(), PropTimeUnits.MILLISECONDS));
    }

    /**
     * Get the host UUID
     *
     * @return host UUID bytes
     */
    public byte[] getHostUUID() {
        return propertyMap.getBinaryValue(SharedConstants.PropName.HOST_UUID);
    }

    /**
     * Determine if the message has a host UUID
     *
     * @return True if the message has a host UUID, otherwise false
     */
    public boolean haveHostUUID() {
        return propertyMap.haveValue(SharedConstants.PropName.HOST_UUID);
    }

    /**
     * Convert the given UUID as a String to a binary format.
     *
     * @param uuid The UUID as a String
     *
     * @return the UUID bytes
     *
     * @throws FlxException If the UUID string is not in a valid form
     */
    public static byte[] parseHostUUID(String uuid) throws FlxException {
        return StringUtil.fromUUID(uuid);
    }

    /**
     * Generate a host UUID that can be used with signed messages.
     * The host UUID is a random 16-byte value.
     *
     * @return a host UUID
     *
     * @throws FlxException If the UUID cannot be generated
     */
    public static byte[] generateHostUUID() throws FlxException {
        // The 128 random bits are written as the most significant 64 followed by the least
        // significant 64, giving 16 bytes.
        UUID uuid = UUID.randomUUID();
        ByteWriter bytes = new ByteWriter();

        try {
            bytes.writeLong(uuid.getMostSignificantBits());
            bytes.writeLong(uuid.getLeastSignificantBits());
        } catch (IOException ex) {
            // Wrapped so callers handle only FlxException.
            throw new FlxException(ex, "flxErr.unexpectedException", ex.getLocalizedMessage());
        }

        return bytes.getBytes();
    }

    /**
     * Set the host UUID
     * A value can be created with the static {@link #generateHostUUID()} method.
     *
     * @param hostUUID host UUID
     */
    public void setHostUUID(byte[] hostUUID) {
        propertyMap.setBinaryValue(SharedConstants.PropName.HOST_UUID, hostUUID);
    }

    /**
     * Set that the message needs a host UUID (a null value is set if no host UUID exists)
     */
    public void setNeedUUID() {
        if (!haveHostUUID()) {
            // Runs only when no UUID is stored, so an existing value is never overwritten.
            propertyMap.setNullValue(SharedConstants.PropName.HOST_UUID);
        }
    }

    /**
     * Get the device UUID
     * Old {@code getDeviceUUID()} method, which calls {@code getHostUUID()}.
     *
     * @return device UUID bytes
     */
    public byte[] getDeviceUUID() {
        return getHostUUID();
    }

    /**
     * Determine if the message has a device UUID.
     * Old {@code haveDeviceUUID()} method, which calls {@code haveHostUUID()}.
     *
     * @return True if the message has a device UUID, otherwise false
     */
    public boolean haveDeviceUUID() {
        return haveHostUUID();
    }

    /**
     * Convert the given UUID as a String to a binary format.
     * Old {@code parseDeviceUUID()} method.
     *
     * @param uuid The UUID as a String
     *
     * @return the UUID bytes
     *
     * @throws FlxException If the UUID string is not in a valid form
     */
    public static byte[] parseDeviceUUID(String uuid) throws FlxException {
        // Same conversion as parseHostUUID.
        return StringUtil.fromUUID(uuid);
    }

    /**
     * Set the device UUID
     * A value can be created with the static {@link #generateHostUUID()} method.
     * Old {@code setDeviceUUID()} method, which calls {@code setHostUUID()}.
     *
     * @param deviceUUID device UUID
     */
    public void setDeviceUUID(byte[] deviceUUID) {
        setHostUUID(deviceUUID);
    }

    /**
     * Gets the status list associated with this message
     *
     * @return The status list (not null)
     */
    public StatusList getStatusList() {
        return statusList;
    }

    /**
     * Sets the status list to be returned to the client
     *
     * @param statusList The status list (may be null, which clears the current list)
     */
    public void setStatusList(StatusList statusList) {
        if (statusList == null) {
            // A null argument clears the current list in place instead of dropping the reference,
            // so getStatusList never returns null.
            this.statusList.clear();
        }
        else {
            // The caller's list is kept by reference, so later changes to it are picked up by
            // expandStatusList.
            this.statusList = statusList;
        }
    }

    /**
     * Expands the status list onto the signed message
     * This is called automatically when the signature is applied
     */
    public void expandStatusList() {
        // Copies the in-memory list into the property map; until then the map may hold an older
        // status list.
        propertyMap.setStatusList(statusList);
    }

    /**
     * Initialize the status list
     */
    private void initStatusList() {
        setStatusList(propertyMap.getStatusList());
    }

    /**
     * Set the property map
     *
     * @param propertyMap property map
     */
    @Override
    protected void setPropertyMap(Record.PropertyMap propertyMap) {
        super.setPropertyMap(propertyMap);
        // Reloaded so the status list always matches the map now in use.
        initStatusList();
    }

    /**
     * Expand the status list and apply the signature
     *
     * @throws SignerException if the signature cannot be applied
     */
    @Override
    protected void applySignature() throws SignerException {
        // Expanded before signing so the signature covers the current status list.
        expandStatusList();

        super.applySignature();
    }

    /**
     * Used as a placeholder primary source ID when a backup is set while no primary exists.
     */
    public static final String BACK_OFFICE_ID = "BACK_OFFICE";
    public static final HostIdType BACK_OFFICE_ID_TYPE = HostIdType.STRING;

    /**
     * Set the source ID and its type to the back office identifier.
     */
    protected void setBackOfficeSource() {
        // The ID is set first, keeping the current type; the type is then set, keeping that ID.
        // Both calls rewrite the primary entry only.
        setSourceId(BACK_OFFICE_ID);
        setSourceIdType(BACK_OFFICE_ID_TYPE);
    }

    /**
     * These property names are protected fields so that subclasses can point reads and writes at
     * other properties.
     */
    protected PropName sourceIdProp = SharedConstants.PropName.SOURCE_ID; // for setting the source ID
    protected PropName sourceIdsProp = SharedConstants.PropName.SOURCE_IDS; // for setting the IDs

    /** for setting the source ID type */
    protected PropName sourceIdTypeProp = SharedConstants.PropName.SOURCE_ID_TYPE;

    /** for setting the target ID */
    protected PropName targetIdProp = SharedConstants.PropName.TARGET_ID;

    /** for setting the target ID type */
    protected PropName targetIdTypeProp = SharedConstants.PropName.TARGET_ID_TYPE;

    /**
     * Starts empty; setStatusList keeps it non-null.
     */
    private StatusList statusList = new StatusList();
}
