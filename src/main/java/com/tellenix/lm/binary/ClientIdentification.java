/*
 * Typed view of the client identification struct that ClientRegistrationRequestRecord.addClient
 * writes under CLIENT_IDENTIFICATION. Each getter and setter reads or writes a single key of this
 * property map itself, using the same keys addClient sets, so a map wrapped by
 * getClientIdentification exposes those values here.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropName;

/**
 * Client identification carried in a client registration request.
 */
public class ClientIdentification extends Record.PropertyMap {

    public String getClientMachineOS() {
        return getStringValue(PropName.CLIENT_MACHINE_OS);
    }

    public void setClientMachineOS(String clientMachineOS) {
        setStringValue(PropName.CLIENT_MACHINE_OS,clientMachineOS);
    }

    public String getHostId() {
        return getStringValue(PropName.HOST_ID);
    }

    public void setHostId(String hostId) {
        setStringValue(PropName.HOST_ID,hostId);
    }

    /**
     * Kept as a raw int; addClient stores it from the HostId type's getId().
     */
    public int getHostIdType() {
        return getIntValue(PropName.HOST_ID_TYPE);
    }

    public void setHostIdType(int hostIdType) {
        setIntValue(PropName.HOST_ID_TYPE,hostIdType);
    }

    public String getVendorName() {
        return getStringValue(PropName.VENDOR);
    }

    public void setVendorName(String vendorName) {
        setStringValue(PropName.VENDOR,vendorName);
    }

    public String getIdentityName() {
        return getStringValue(PropName.IDENTITY_NAME);
    }

    public void setIdentityName(String identityName) {
        setStringValue(PropName.IDENTITY_NAME,identityName);
    }

    /**
     * Create Client Identification object
     */
    public ClientIdentification() {
    }

    /**
     * Create Client Identification object from this property map
     *
     * @param propMap property map representing Client Identification
     */
    public ClientIdentification(Record.PropertyMap propMap) {
        // Builds on an existing map, as getClientIdentification does with the struct it reads from
        // the request.
        super(propMap);
    }

}
