package com.tellenix.glservice.interfaces.dbservice;

import com.tellenix.lm.binary.SignedRecord;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;
import com.tellenix.lm.signer.SignerFactory.SignatureType;

/**
 * Interface to database signer factory.
 *
 */
public interface SignerProvider {

    /**
     * Sign given data.
     *
     * @param data data to sign
     * @return signed data
     */
    byte[] sign(SignedRecord data);

    /**
     * Get signer for given signature type.
     *
     * @param type signature type
     * @return signer for the type
     */
    Signer getSigner(SignatureType type) throws SignerException;

    /**
     * Name of used signer.
     *
     * @return name of used signer.
     */
    String getName();

    /**
     * Used algorithm.
     *
     * @return used algorithm.
     */
    String getAlgorithm();

    /**
     * Signer description.
     *
     * @return signer description.
     */
    String getDescription();
}
