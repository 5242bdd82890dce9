package com.tellenix.lm;

import com.tellenix.lm.SharedConstants.CryptoType;

/**
 * A publisher's identity: which signer it uses and the keys of each party. A key that the
 * identity does not hold is null.
 */
public interface PublisherIdentity {

    String getPublisherName();

    CryptoType getSignatureType();

    /**
     * @return the signer's strength id, as {@link com.tellenix.lm.signer.Signer#setStrength(int)} takes it
     */
    int getSignatureStrength();

    String getCustomSignatureClassName();

    /** @return the back office's public key */
    byte[] getPublicKey();

    byte[] getObfuscatedPublicKey();

    /** @return the back office's private key */
    byte[] getPrivateKey();

    byte[] getServerPublicKey();

    byte[] getServerPrivateKey();

    byte[] getClientSymmetricKey();
}
