package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants;

import java.util.LinkedList;
import java.util.List;

/**
 * Container for binary client and server data fields that are synchronized between clients.
 */
public class ClientSync extends Record.PropertyMap implements Comparable<ClientSync> {

	/**
	 * @return the timestamp this record was last updated
	 */
	public Timestamp getLastUpdateTime() {
		return getTimestampValue(SharedConstants.PropName.LAST_UPDATE_TIME);
	}

	/**
	 * Set the timestamp for the last update to the record
	 * @param timestamp Timestamp of the last update
	 */
	public void setLastUpdateTime(Timestamp timestamp) {
		// Both public constructors pass through here, so records built with them always carry a
		// timestamp for compareTo to read.
		if( timestamp == null ) {
			timestamp = new Timestamp(0);
		}
		setTimestampValue(SharedConstants.PropName.LAST_UPDATE_TIME, timestamp);
	}

	/**
	 * @return the client id
	 */
	public String getClientId() {
		HostId hostId = getClientHostId();
		// Yields an empty string, not null, when no client host ID is stored.
		return( (hostId != null) ? hostId.getValue() : "" );
	}

	/**
	 * Set the client id
	 * @param clientId client id
	 */
	public void setClientId(String clientId) {
		// Keeps the current ID type, which is STRING when no host ID exists yet. The whole host ID
		// list is replaced by this single entry.
		setClientHostId(HostId.newInstance(getClientIdType(), clientId));
	}

	/**
	 * @return  the client id type
	 */
	public SharedConstants.HostIdType getClientIdType() {
		HostId hostId = getClientHostId();
		// STRING is the default when no client host ID is stored.
		return( (hostId == null) ? SharedConstants.HostIdType.STRING : hostId.getType() );
	}

	/**
	 * Set the client id Type
	 * @param type the client id type
	 */
	public void setClientIdType(SharedConstants.HostIdType type) {
		// Keeps the current value, an empty string if none, and replaces the whole host ID list
		// with one entry.
		setClientHostId(HostId.newInstance(type, getClientId()));
	}

	/**
	 * @return see getClientId
	 */
	public String getDeviceId() {
		return getClientId();
	}

	/**
	 * See setClientId
	 * @param deviceId device id
	 */
	public void setDeviceId(String deviceId) {
		setClientId(deviceId);
	}

	public SharedConstants.HostIdType getDeviceIdType() {
		return getClientIdType();
	}

	public void setDeviceIdType(SharedConstants.HostIdType type) {
		setClientIdType(type);
	}

	/**
	 * @return first client host ID or null if none exists
	 */
	public HostId getClientHostId() {
		List<HostId> hostIds = getClientHostIds();
		// When several host IDs are stored, only the first is returned.
		return( hostIds.isEmpty() ? null : hostIds.get(0) );
	}

	public void setClientHostId(HostId hostId) {
		// A null host ID leaves this list empty, and setClientHostIds rejects that with
		// IllegalArgumentException. Null therefore cannot be used to clear the client ID.
		List<HostId> hostIds = new LinkedList<HostId>();
		if( hostId != null ) {
			hostIds.add(hostId);
		}
		setClientHostIds(hostIds);
	}

	/**
	 * @return list of client host IDs from the binary response (typically 1 element)
	 */
	public List<HostId> getClientHostIds() {
		List<HostId> hostIdsList = new LinkedList<HostId>();
		// The structured CLIENT_HOST_ID property takes precedence. The discrete CLIENT_ID and
		// CLIENT_ID_TYPE pair is read only when it is absent. When neither is present, the result
		// is an empty list.
		if( haveValue(SharedConstants.PropName.CLIENT_HOST_ID) ) {
			HostIdStruct hostIds = new HostIdStruct(this, SharedConstants.PropName.CLIENT_HOST_ID);
			hostIdsList = hostIds.getHostIdsList();
		} else if( haveValue(SharedConstants.PropName.CLIENT_ID) ) {
			// Fall back to the single ID stored in discrete properties
			SharedConstants.HostIdType idType = SharedConstants.HostIdType.STRING;
			if( haveValue(SharedConstants.PropName.CLIENT_ID_TYPE) ) {
				// A missing type property means STRING. A type number that findId does not
				// recognise reads as UNKNOWN rather than null.
				idType = SharedConstants.HostIdType.findId(getIntValue(SharedConstants.PropName.CLIENT_ID_TYPE));
				if( idType == null ) {
					idType = SharedConstants.HostIdType.UNKNOWN;
				}
			}
			hostIdsList.add(HostId.newInstance(idType, getStringValue(SharedConstants.PropName.CLIENT_ID)));
		}
		return( hostIdsList );
	}

	/**
	 *  Stores host ids in binary response. Stores 1st host id in discrete properties as well.
	 *
	 * @param hostIds List of host ids to be saved
	 */
	public void setClientHostIds(List<HostId> hostIds) {
		// A null list fails here with NullPointerException before anything is written.
		if( hostIds.isEmpty() ) {
			throw new IllegalArgumentException("Must specify at least one client host ID");
		}
		HostIdStruct hostIdStruct = new HostIdStruct(hostIds);
		hostIdStruct.setOnMap(this, SharedConstants.PropName.CLIENT_HOST_ID);
		// The first ID is also mirrored into the discrete properties, so both read paths agree on
		// it. Any further IDs live only in the struct.
		HostId hostId = hostIds.get(0);
		setIntValue(SharedConstants.PropName.CLIENT_ID_TYPE, hostId.getType().getId());
		setStringValue(SharedConstants.PropName.CLIENT_ID, hostId.getValue());
	}

	/**
	 * @return the client UUID
	 */
	public byte[] getUUID() {
		return getBinaryValue(SharedConstants.PropName.HOST_UUID);
	}

	/**
	 * Set the client UUID
	 * @param uuid byte array with UUID
	 */
	public void setUUID(byte[] uuid) {
		setBinaryValue(SharedConstants.PropName.HOST_UUID, uuid);
	}

	/**
	 * @return the host ID to which the client request was made, whether valid or invalid
	 */
	public HostId getRequestHostId() {
		String requestHostIdStr = getStringValueOrNull(SharedConstants.PropName.REQUEST_HOST_ID);
		if( requestHostIdStr == null ) {
			return null;
		}
		SharedConstants.HostIdType requestHostIdType;
		// Without a stored request type, the client's ID type is used.
		if (haveValue(SharedConstants.PropName.REQUEST_HOST_ID_TYPE)) {
			requestHostIdType = SharedConstants.HostIdType.findId(getIntValue(SharedConstants.PropName.REQUEST_HOST_ID_TYPE));
		} else {
			requestHostIdType = getClientIdType();
		}
		return HostId.newInstance(requestHostIdType, requestHostIdStr);
	}

	/**
	 * @return true if the host ID to which the client request was made was valid
	 */
	public boolean isRequestHostIdValid() {
		// Validity is tracked only by the presence of the invalid marker. A record with no request
		// host ID at all still reports valid.
		return( haveValue(SharedConstants.PropName.REQUEST_HOST_ID_INVALID) ? false : true );
	}

	/**
	 * Mark the request host ID as valid or invalid
	 * @param valid true if valid
	  */
	public void setRequestHostIdValid(boolean valid) {
		if (valid) {
			removeAllValues(SharedConstants.PropName.REQUEST_HOST_ID_INVALID);
		} else {
			// The marker is stored as a null-valued property; only its presence is checked.
			setNullValue(SharedConstants.PropName.REQUEST_HOST_ID_INVALID);
		}
	}

	/**
	 * Set the request host ID and its type
	 * @param requestHostId Request host ID
	 */
	public void setRequestHostId(HostId requestHostId) {
		// The type and value are written together so that getRequestHostId does not fall back to
		// the client's ID type.
		setIntValue(SharedConstants.PropName.REQUEST_HOST_ID_TYPE, requestHostId.getType().getId());
		setStringValue(SharedConstants.PropName.REQUEST_HOST_ID, requestHostId.getValue());
	}

	/**
	 * Get the client name
	 * @return the client name
	 */
	public String getClientName() {
		return getStringValueOrNull(SharedConstants.PropName.HOST_NAME);
	}

	/**
	 * Set the client name
	 * @param clientName Client name
	 */
	public void setClientName(String clientName) {
		setStringValue(SharedConstants.PropName.HOST_NAME, clientName);
	}

	public String getDeviceName() {
		return getClientName();
	}

	public void setDeviceName(String deviceName) {
		setClientName(deviceName);
	}

	/**
	 * @return the client type
	 */
	public String getClientType() {
		return getStringValue(SharedConstants.PropName.HOST_TYPE);
	}

	/**
	 * Set the client type
	 * @param clientType Client type
	 */
	public void setClientType(String clientType) {
		setStringValue(SharedConstants.PropName.HOST_TYPE, clientType);
	}

	public String getDeviceType() {
		return getClientType();
	}

	public void setDeviceType(String deviceType) {
		setClientType(deviceType);
	}

	/**
	 * @return the Server Id
	 */
	public String getServerId() {
		return getStringValue(SharedConstants.PropName.SERVER_ID);
	}

	/**
	 * Set the server id
	 * @param serverId Server id
	 */
	public void setServerId(String serverId) {
		setStringValue(SharedConstants.PropName.SERVER_ID, serverId);
	}

	/**
	 * @return server id type
	 */
	public SharedConstants.HostIdType getServerIdType() {
		// A missing type means STRING, and an unrecognised type number means UNKNOWN.
		if (!haveValue(SharedConstants.PropName.SERVER_ID_TYPE)) {
			return SharedConstants.HostIdType.STRING;
		}
		SharedConstants.HostIdType hostIdType = SharedConstants.HostIdType.findId(getIntValue(SharedConstants.PropName.SERVER_ID_TYPE));
		return (hostIdType == null) ? SharedConstants.HostIdType.UNKNOWN : hostIdType;
	}

	/**
	 * Set the server id type
	 * @param type Type of server id
	 */
	public void setServerIdType(SharedConstants.HostIdType type) {
		setIntValue(SharedConstants.PropName.SERVER_ID_TYPE, type.getId());
	}

	/**
	 * @return The server host id (type=string if a simple value)
	 */
	public HostId getServerHostId() {
		String serverHostIdStr = getStringValueOrNull(SharedConstants.PropName.SERVER_ID);
		// Returns null when no server ID is stored, even if a server ID type is stored.
		if( serverHostIdStr == null )
			return null;
		return HostId.newInstance(getServerIdType(), serverHostIdStr);
	}

	/**
	 * Set the server host ID
	 * @param hostId The host id
	 */
	public void setServerHostId(HostId hostId) {
		// Sets type and value together; setServerId alone leaves any stored type untouched.
		setIntValue(SharedConstants.PropName.SERVER_ID_TYPE, hostId.getType().getId());
		setStringValue(SharedConstants.PropName.SERVER_ID, hostId.getValue());
	}

	/**
	 * @return the server name
	 */
	public String getServerName() {
		return getStringValue(SharedConstants.PropName.SERVER_NAME);
	}

	/**
	 * Set the Server name
	 * @param serverName Server name
	 */
	public void setServerName(String serverName) {
		setStringValue(SharedConstants.PropName.SERVER_NAME, serverName);
	}

	/**
	 * @return the Server Status
	 */
	public SharedConstants.PropServedStatus getServedStatus() {
		SharedConstants.PropServedStatus status = SharedConstants.PropServedStatus.NORMAL;
		// Both an absent value and an unrecognised status number read as NORMAL.
		if( haveValue(SharedConstants.PropName.SERVED_STATUS) ) {
			status = SharedConstants.PropServedStatus.findId(getIntValue(SharedConstants.PropName.SERVED_STATUS));
			if( status == null ) {
				status = SharedConstants.PropServedStatus.NORMAL;
			}
		}
		return(status);
	}

	/**
	 * Set the Server Status
	 * @param status Status
	 */
	public void setServedStatus(SharedConstants.PropServedStatus status) {
		setIntValue(SharedConstants.PropName.SERVED_STATUS, status.getId());
	}

	/**
	 * @return the vendor dictionary
	 */
	public Dictionary getVendorDictionary() {
		return getDictionaryValue(SharedConstants.PropName.DICTIONARY);
	}

	/**
	 * Set the vendor dictionary
	 * @param dictionary Dictionary settings
	 */
	public void setVendorDictionary(Dictionary dictionary) {
		setDictionaryValue(dictionary, SharedConstants.PropName.DICTIONARY);
	}

	/**
	 * @return the machine type, or unknown if not specified
	 */
	public SharedConstants.MachineType getMachineType() {
		SharedConstants.MachineType machineType = null;
		if( haveValue(SharedConstants.PropName.MACHINE_TYPE) ) {
			machineType = SharedConstants.MachineType.findId(getIntValue(SharedConstants.PropName.MACHINE_TYPE));
		}
		// Both an absent value and an unrecognised type number read as UNKNOWN.
		return( (machineType == null) ? SharedConstants.MachineType.UNKNOWN : machineType );
	}

	/**
	 * Set the machine type
	 * @param machineType Value
	 */
	public void setMachineType(SharedConstants.MachineType machineType) {
		setIntValue(SharedConstants.PropName.MACHINE_TYPE, machineType.getId());
	}

	/**
	 * @return the virtual machine information
	 */
	public Dictionary getVmInfo() {
		return getDictionaryValue(SharedConstants.PropName.VIRTUAL_MACHINE_INFO);
	}

	/**
	 * Set the virtual machine information
	 * @param vmInfo Virtual machine Info
	 */
	public void setVmInfo(Dictionary vmInfo) {
		setDictionaryValue(vmInfo, SharedConstants.PropName.VIRTUAL_MACHINE_INFO);
	}

	/**
	 * Add feature information
	 * @param featureSync Feature sync values
	 */
	public void addConcurrentFeature(FeatureSync featureSync) {
		addStructValue(SharedConstants.PropName.CONCURRENT_FEATURE, featureSync);
	}

	/**
	 * @param featureSync Feature sync values synonomous with concurrent feature
	 */
	public void addServedFeature(FeatureSync featureSync) {
		addConcurrentFeature(featureSync);
	}

	/**
	 * Get list of concurrent features
	 * @return list of concurrent features
	 */
	public FeatureSync[] getConcurrentFeatures() {
		return readFeatureSyncs(SharedConstants.PropName.CONCURRENT_FEATURE);
	}

	/**
	 * @return list of Feature sync values synonomous with concurrent features
	 */
	public FeatureSync[] getServedFeatures() {
		return getConcurrentFeatures();
	}

	public void addOverageFeature(FeatureSync featureSync) {
		addStructValue(SharedConstants.PropName.OVERAGE_FEATURE, featureSync);
	}

	public FeatureSync[] getOverageFeatures() {
		return readFeatureSyncs(SharedConstants.PropName.OVERAGE_FEATURE);
	}

	private FeatureSync[] readFeatureSyncs(SharedConstants.PropName propName) {
		Record.PropertyMap[] structValues =  getStructValues(propName);
		// When there are no stored structs, the result is an empty array, never null. Each entry
		// is wrapped in a new FeatureSync.
		int count = (structValues == null) ? 0 : structValues.length;
		FeatureSync[] featureSyncs = new FeatureSync[count];
		for( int i = 0; i < count; ++i )
		{
			featureSyncs[i] = new FeatureSync(structValues[i]);
		}
		return(featureSyncs);
	}

	/**
	 * @return value of the acquisition ID
	 */
	public String getAcquisitionId() {
		return getStringValueOrNull(SharedConstants.PropName.ACQUISITION_ID);
	}

	/**
	 * Set the acquisition ID
	 * @param acquisitionId ID
	 */
	public void setAcquisitionId(String acquisitionId) {
		setStringValue(SharedConstants.PropName.ACQUISITION_ID, acquisitionId);
	}

	/**
	 * @return value of the requestor ID
	 */
	public String getRequestorId() {
		return getStringValueOrNull(SharedConstants.PropName.REQUESTOR_ID);
	}

	/**
	 * Set the requestor ID
	 * @param requestorId Requestor ID
	 */
	public void setRequestorId(String requestorId) {
		setStringValue(SharedConstants.PropName.REQUESTOR_ID, requestorId);
	}

	/**
	 * @return value of the requester ID
	 */
	public String getRequesterId() {
		// Reads the same REQUESTOR_ID property as getRequestorId.
		return getStringValueOrNull(SharedConstants.PropName.REQUESTOR_ID);
	}

	/**
	 * Set the Requester ID (improper spelling)
	 * @param requesterId Requester ID
	 */
	public void setRequesterId(String requesterId) {
		// Writes the same REQUESTOR_ID property as setRequestorId.
		setStringValue(SharedConstants.PropName.REQUESTOR_ID, requesterId);
	}

	/**
	 * @return the value of the Enterprise ID
	 */
	public String getEnterpriseId() {
		return getStringValueOrNull(SharedConstants.PropName.ENTERPRISE_ID);
	}

	/**
	 * Set the Enterprise ID
	 * @param enterpriseId Enterprise ID
	 */
	public void setEnterpriseId(String enterpriseId) {
		setStringValue(SharedConstants.PropName.ENTERPRISE_ID, enterpriseId);
	}

	/**
	 * @return the value of the correlation ID; null if none
	 */
	public String getCorrelationId() {
		return getStringValueOrNull(SharedConstants.PropName.CORRELATION_ID);
	}

	/**
	 * Set the Correlation ID
	 * @param correlationId Correlation ID
	 */
	public void setCorrelationId(String correlationId) {
		setStringValue(SharedConstants.PropName.CORRELATION_ID, correlationId);
	}

	/**
	 * @return true if this client is trusted
	 */
	public boolean isTrusted() {
		// The explicit flag wins. Otherwise trust depends only on the profile type being SAAS.
		if (haveValue(SharedConstants.PropName.TRUSTED_CLIENT)) {
			return true;
		}
		// Also trusted when the client profile type is SaaS
		return SharedConstants.ClientProfileType.findId(getIntValue(SharedConstants.PropName.CLIENT_PROFILE_TYPE)) == SharedConstants.ClientProfileType.SAAS;
	}

	/**
	 * Mark this client as trusted or not
	 * @param isTrusted flag to mark this client as trusted
	 */
	public void setTrusted(boolean isTrusted) {
		if (isTrusted) {
			// Set both the client profile type and the trusted flag
			setIntValue(SharedConstants.PropName.CLIENT_PROFILE_TYPE, SharedConstants.ClientProfileType.SAAS.getId());
			setNullValue(SharedConstants.PropName.TRUSTED_CLIENT);
		} else {
			// Remove all optional trusted property mappings
			removeAllValues(SharedConstants.PropName.CLIENT_PROFILE_TYPE);
			removeAllValues(SharedConstants.PropName.TRUSTED_CLIENT);
		}
	}

	/**
	 * @return true if the client received a buffered response
	 */
	public boolean isBufferResponse() {
		// A presence-only flag: set as a null-valued property and cleared by removal.
		return( haveValue(SharedConstants.PropName.SERVED_BUFFER) );
	}

	/**
	 * Set the Buffered response status
	 * @param isBufferResponse true if a buffered response
	 */
	public void setBufferResponse(boolean isBufferResponse) {
		if (isBufferResponse) {
			setNullValue(SharedConstants.PropName.SERVED_BUFFER);
		} else {
			removeAllValues(SharedConstants.PropName.SERVED_BUFFER);
		}
	}

	/**
	 * Add a metered feature
	 * @param meteredFeature Metered Feature
	 */
	public void addMeteredFeature(MeteredFeature meteredFeature) {
		addStructValue(SharedConstants.PropName.METERED_FEATURE, meteredFeature);
	}

	/**
	 * @return list of metered features
	 */
	public MeteredFeature[] getMeteredFeatures() {
		Record.PropertyMap[] structValues =  getStructValues(SharedConstants.PropName.METERED_FEATURE);
		int count = (structValues == null) ? 0 : structValues.length;
		MeteredFeature[] meteredFeatures = new MeteredFeature[count];
		for( int i = 0; i < count; ++i )
		{
			meteredFeatures[i] = new MeteredFeature(structValues[i]);
		}
		return(meteredFeatures);
	}

	/**
	 * @return the request operation, or REQUEST if not specified
	 */
	public SharedConstants.RequestOperation getRequestOperation() {
		SharedConstants.RequestOperation requestOp = null;
		if( haveValue(SharedConstants.PropName.REQUEST_OPERATION) ) {
			requestOp = SharedConstants.RequestOperation.findId(getIntValue(SharedConstants.PropName.REQUEST_OPERATION));
		}
		// Both an absent value and an unrecognised operation number read as REQUEST.
		return( (requestOp == null) ? SharedConstants.RequestOperation.REQUEST : requestOp );
	}

	/**
	 * Set the request operation type
	 * @param operation Request operation tyep
	 */
	public void setRequestOperation(SharedConstants.RequestOperation operation) {
		setIntValue(SharedConstants.PropName.REQUEST_OPERATION, operation.getId());
	}

	/**
	 * This method determines whether the clone suspect flag is set or not
	 * @return true if the clone suspect flag is set
	 */
	public boolean isCloneSuspect() {
		// A presence-only flag, stored the same way as SERVED_BUFFER.
		return( haveValue(SharedConstants.PropName.CLONE_SUSPECT) );
	}

	/**
	 * The setCloneSuspect method sets a boolean flag to indicate whether a client has been cloned or not
	 * @param isCloneSuspect true if the clone suspect flag is set
	 */
	public void setCloneSuspect(boolean isCloneSuspect) {
		if (isCloneSuspect) {
			setNullValue(SharedConstants.PropName.CLONE_SUSPECT);
		} else {
			removeAllValues(SharedConstants.PropName.CLONE_SUSPECT);
		}
	}

	/**
	 * Create shallow copy
	 * @param source Client sync
	 */
	protected ClientSync(Record.PropertyMap source) {
		super(source);
	}

	/**
	 * Create client sync values with a client ID and last update time
	 * @param serverId ID stored as the client ID
	 * @param lastUpdateTime Last update time
	 */
	public ClientSync(String serverId, Timestamp lastUpdateTime) {
		// The ID gets the STRING type because the new record has no host ID yet.
		setClientId(serverId);
		setLastUpdateTime(lastUpdateTime);
	}

	/**
	 * Create client sync values with only a last update time
	 * @param lastUpdateTime Last feature change time
	 */
	public ClientSync(Timestamp lastUpdateTime) {
		setLastUpdateTime(lastUpdateTime);
	}

	@Override
	public int compareTo(ClientSync other) {
		// Ordering uses only the last update time; records with different IDs but equal timestamps
		// compare as 0.
		return getLastUpdateTime().compareTo(other.getLastUpdateTime());
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ClientSync) {
			// Equality follows compareTo, so equal timestamps make records equal whatever else
			// differs.
			return compareTo((ClientSync)other)==0;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Equality depends only on how timestamps compare, so a constant hash keeps hashCode
		// consistent with equals.
		return 0;
	}
}
