package com.tellenix.lm.signer;

import com.tellenix.lm.SharedConstants.CryptoType;

import java.io.IOException;

/**
 * Creates and checks signatures over a byte stream fed through {@link #update(int)}.
 * {@link RsaSigner} is the asymmetric implementation, {@link HmacSigner} the symmetric one.
 */
public interface Signer {

    CryptoType getType();

    String getDisplayName();

    void generateKeys() throws SignerException;

    byte[] getPrivateKey();

    void setPrivateKey(byte[] bytes) throws SignerException;

    byte[] getPublicKey();

    void setPublicKey(byte[] bytes) throws SignerException;

    int getStrength();

    void setStrength(int id) throws SignerException;

    String[] getStrengthDisplays();

    int[] getStrengthValues();

    /**
     * Starts a new signature; the bytes then go through {@link #update(int)}.
     */
    void initSign() throws SignerException;

    /**
     * @return the signature over the bytes given since {@link #initSign()}, or null on failure
     */
    byte[] getSignature();

    /**
     * Starts a verification; the bytes then go through {@link #update(int)}.
     */
    void initVerify() throws SignerException;

    /**
     * @return whether the signature matches the bytes given since {@link #initVerify()}
     */
    boolean isSignatureValid(byte[] bytes);

    void update(int b) throws IOException;
}
