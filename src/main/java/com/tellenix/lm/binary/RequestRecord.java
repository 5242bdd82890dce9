package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.ClientProfileType;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.signer.Signer;

/**
 * A message that asks something of its receiver: a capability request or a sync record. The
 * identifier given when it is built is its source id.
 */
public class RequestRecord extends MessageRecord {

    /*
     * The envelope, as the request subtypes name it.
     */
    protected PropertyMap properties;

    /**
     * Creates a request from a received envelope.
     *
     * @param map envelope
     */
    public RequestRecord(PropertyMap map) {
        super(map);
        properties = propertyMap;
    }

    /**
     * Creates a new request.
     *
     * @param signer signer or {@code null} for no signature
     * @param type message type
     * @param id identifier of the request, kept as its source id; {@code null} for none
     */
    public RequestRecord(Signer signer, PropMessageType type, String id) {
        super(signer, type);
        properties = propertyMap;
        if (id != null) {
            setSourceId(id);
        }
    }

    /**
     * Does this message carry a server's data rather than a client's?
     *
     * @return false for a client's request
     */
    public boolean isServer() {
        return false;
    }

    /**
     * Set the name of the identity the request is sent under.
     *
     * @param identityName identity name
     */
    public void setIdentityName(String identityName) {
        properties.setStringValue(PropName.IDENTITY_NAME, identityName);
    }

    /**
     * Mark the request as sent by a license server (GLS client profile type) or not.
     *
     * @param server true if a license server sends the request
     */
    public void setServer(boolean server) {
        if (server) {
            properties.setIntValue(PropName.CLIENT_PROFILE_TYPE, ClientProfileType.GLS.getId());
        }
        else if (properties.getIntValue(PropName.CLIENT_PROFILE_TYPE) == ClientProfileType.GLS.getId()) {
            // a SAAS profile set by a trusted client stays
            properties.removeAllValues(PropName.CLIENT_PROFILE_TYPE);
        }
    }

    @Override
    protected void setPropertyMap(PropertyMap propertyMap) {
        super.setPropertyMap(propertyMap);
        properties = propertyMap;
    }
}
