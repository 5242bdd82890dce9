package com.tellenix.lm.binary;

import com.tellenix.lm.PublisherIdentity;
import com.tellenix.lm.SharedConstants.CryptoType;
import com.tellenix.lm.SharedConstants.PropName;

/**
 * A publisher identity as written in an identity file: one record whose properties hold the
 * identity's name, type, signer and keys.
 */
public class PublisherIdentityRecord extends Record implements PublisherIdentity {

    /**
     * Who the identity is for.
     */
    public enum IdentityType {
        Client
    }

    private PropertyMap identity = new PropertyMap();

    public IdentityType getIdentityType() {
        int id = identity.getIntValue(PropName.IDENTITY_TYPE);
        return identity.haveValue(PropName.IDENTITY_TYPE) && id >= 0 && id < IdentityType.values().length
            ? IdentityType.values()[id] : null;
    }

    @Override
    public String getPublisherName() {
        return identity.getStringValueOrNull(PropName.PUBLISHER_NAME);
    }

    @Override
    public CryptoType getSignatureType() {
        return CryptoType.findId(identity.getIntValue(PropName.SIGNATURE_TYPE));
    }

    @Override
    public int getSignatureStrength() {
        return identity.getIntValue(PropName.SIGNATURE_STRENGTH);
    }

    @Override
    public String getCustomSignatureClassName() {
        return identity.getStringValueOrNull(PropName.CUSTOM_SIGNATURE_CLASS);
    }

    @Override
    public byte[] getPublicKey() {
        return identity.getBinaryValue(PropName.PUBLIC_KEY);
    }

    @Override
    public byte[] getObfuscatedPublicKey() {
        return identity.getBinaryValue(PropName.OBFUSCATED_PUBLIC_KEY);
    }

    @Override
    public byte[] getPrivateKey() {
        return identity.getBinaryValue(PropName.PRIVATE_KEY);
    }

    @Override
    public byte[] getServerPublicKey() {
        return identity.getBinaryValue(PropName.SERVER_PUBLIC_KEY);
    }

    @Override
    public byte[] getServerPrivateKey() {
        return identity.getBinaryValue(PropName.SERVER_PRIVATE_KEY);
    }

    @Override
    public byte[] getClientSymmetricKey() {
        return identity.getBinaryValue(PropName.CLIENT_SYMMETRIC_KEY);
    }

    /**
     * @return the publisher's certificate data, or null
     */
    public byte[] getCryptographicIdentity() {
        return identity.getBinaryValue(PropName.CRYPTOGRAPHIC_IDENTITY);
    }

    /**
     * @return the identity's trusted-storage anchor configuration, or null
     */
    public byte[] getAnchorConfiguration() {
        return identity.getBinaryValue(PropName.ANCHOR_CONFIGURATION);
    }

    @Override
    protected void setPropertyMap(PropertyMap map) {
        identity = map;
    }
}
