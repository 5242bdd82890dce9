package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropMessageType;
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

    @Override
    protected void setPropertyMap(PropertyMap propertyMap) {
        super.setPropertyMap(propertyMap);
        properties = propertyMap;
    }
}
