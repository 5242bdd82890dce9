package com.tellenix.glservice;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.CryptoType;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.PublisherIdentityRecord;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.signer.HmacSigner;
import com.tellenix.lm.signer.RsaSigner;

/**
 * For the tests: a publisher identity as an accepted activation leaves it with the server, since no
 * setting holds one.
 */
public final class TestIdentity {

    private TestIdentity() {
    }

    /**
     * @param serverKeys the server's RSA key pair
     * @param backOffice the back office's keys (their public key is kept), or null
     * @param clientKeys the clients' symmetric key, or null
     * @return the identity record of the publisher "demo"
     */
    public static byte[] publisherIdentity(RsaSigner serverKeys, RsaSigner backOffice, HmacSigner clientKeys)
            throws FlxException {
        final PublisherIdentityRecord identity = new PublisherIdentityRecord();
        final Record.PropertyMap map = identity.addRecord(PropMessageType.INFORMATION);
        map.setStringValue(PropName.PUBLISHER_NAME, "demo");
        map.setIntValue(PropName.SIGNATURE_TYPE, CryptoType.RSA.getId());
        map.setIntValue(PropName.SIGNATURE_STRENGTH, serverKeys.getStrength());
        map.setBinaryValue(PropName.SERVER_PUBLIC_KEY, serverKeys.getPublicKey());
        map.setBinaryValue(PropName.SERVER_PRIVATE_KEY, serverKeys.getPrivateKey());
        if (backOffice != null) {
            map.setBinaryValue(PropName.PUBLIC_KEY, backOffice.getPublicKey());
        }
        if (clientKeys != null) {
            map.setBinaryValue(PropName.CLIENT_SYMMETRIC_KEY, clientKeys.getPrivateKey());
        }
        return identity.getBytes();
    }
}
