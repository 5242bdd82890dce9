package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.signer.Signer;

/**
 * Client registration request message. It carries the identification of the
 * client and optionally an activation id.
 */
public class ClientRegistrationRequestRecord extends SignedRecord {

    /**
     * Create Client Registration Request message.
     *
     * @param signer signer for the message
     */
    public ClientRegistrationRequestRecord(Signer signer) {
        super(signer, PropMessageType.CLIENT_REGISTRATION);
        // Requests built here always carry CLIENT as signature source.
        applyClientSignatureSource();
    }

    /**
     * Create Client Registration Request from this property map
     *
     * @param propMap property map representing request
     */
    public ClientRegistrationRequestRecord(PropertyMap propMap) {
        super(propMap);
        // Parsed requests are also marked with CLIENT as signature source.
        applyClientSignatureSource();
    }

    private void applyClientSignatureSource() {
        setSignatureSource(PropSigSource.CLIENT);
    }

    /**
     * Add activation id to the message
     *
     * @param activationId activation id
     */
    public void setActivationId(String activationId) {
        // Appends rather than replaces, so each call adds one more activation id.
        propertyMap.addStringValue(PropName.CAPABILITY_REQUEST_ACTIVATION_ID, activationId);
    }

    /**
     * Add client identification including it's identity and machine id as found on the client.
     *
     * @param hostId Client's host id
     * @param osName OS name of the client
     * @param vendorName vendor name of the client
     * @param identityName identity name of the client
     */
    public void addClient(HostId hostId, String osName, String vendorName, String identityName) {
        PropertyMap clientInfo = propertyMap.setStructValue(PropName.CLIENT_IDENTIFICATION);
        clientInfo.setStringValue(PropName.VENDOR, vendorName);
        // Only the numeric id of the host id type is stored; a null hostId throws
        // NullPointerException.
        clientInfo.setIntValue(PropName.HOST_ID_TYPE, hostId.getType().getId());
        clientInfo.setStringValue(PropName.HOST_ID, hostId.getValue());
        clientInfo.setStringValue(PropName.IDENTITY_NAME, identityName);
        clientInfo.setStringValue(PropName.CLIENT_MACHINE_OS, osName);
    }

    public ClientIdentification getClientIdentification() {
        PropertyMap clientInfo = this.propertyMap.getStructValue(PropName.CLIENT_IDENTIFICATION);
        return new ClientIdentification(clientInfo);
    }

    /**
     * Get the activation id
     * @return activation id
     */
    public String getActivationId() {
        return propertyMap.getStringValue(PropName.CAPABILITY_REQUEST_ACTIVATION_ID);
    }

}
