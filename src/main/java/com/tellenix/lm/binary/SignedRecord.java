package com.tellenix.lm.binary;

import com.tellenix.lm.PublisherIdentity;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;
import com.tellenix.lm.signer.SignerFactory;

/**
 * Record subtype that provides service message signature support.
 */
public class SignedRecord extends Record {

    /*
     * Signer for signature access or creation, {@code null} implies no 
     * signatures.
     */
    protected Signer signer;
    /*
     * Method to use to generate a signature.
     */
    protected SharedConstants.PropSigSource signatureSource = SharedConstants.PropSigSource.BACK_OFFICE;
    /*
     * Target envelope.
     */
    protected PropertyMap propertyMap;
    
    /**
     * Creates a new record.
     * 
     * @param signer signer or {@code null} for no signatures
     * @param messageType property message type
     */
    protected SignedRecord(Signer signer, SharedConstants.PropMessageType messageType) {
        // A null signer means applySignature adds no signature.
        this.signer = signer;
        // A new record creates its own envelope and fills in its initial and default values.
        propertyMap = addRecord(messageType);
        propertyMap.initialize();
        propertyMap.initializeDefaults();
    }

    /**
     * Create a new record from  property map.
     * 
     * @param propertyMap backing property map
     */
    protected SignedRecord(PropertyMap propertyMap) {
        this.propertyMap = propertyMap;
        attachPropertyMap(propertyMap);

        // The checks run in order, so a later match overrides an earlier one. Either server
        // signature beats a client signature. With no signature present, the source stays
        // BACK_OFFICE.
        if (propertyMap.haveSignature(SharedConstants.PropSigSource.CLIENT)) {
            setSignatureSource(SharedConstants.PropSigSource.CLIENT);
        }
        if (propertyMap.haveSignature(SharedConstants.PropSigSource.SERVER)) {
            setSignatureSource(SharedConstants.PropSigSource.SERVER);
        }
        else if (propertyMap.haveSignature(SharedConstants.PropSigSource.SERVER_SPECIFIC)) {
            setSignatureSource(SharedConstants.PropSigSource.SERVER_SPECIFIC);
        }
    }
    
    /**
     * Returns a signer capable of validating all signatures in the backing
     * property map. 
     * 
     * <p>
     * Returns {@code null} for signature sources without a matching signature
     * type.
     * 
     * @param identity publisher identity
     * @return signer, may be {@code null}
     * @throws SignerException an error occurred with publisher identity
     */
    public Signer getSigner(PublisherIdentity identity) throws SignerException {
        SignerFactory.SignatureType signatureType;
        // SERVER maps to the CLIENT_SERVER type. SERVER_SPECIFIC and any other source have no
        // signature type and give a null signer.
        switch (signatureSource) {
        case CLIENT:
            signatureType = SignerFactory.SignatureType.CLIENT;
            break;
        case SERVER:
            signatureType = SignerFactory.SignatureType.CLIENT_SERVER;
            break;
        case BACK_OFFICE:
            signatureType = SignerFactory.SignatureType.BACK_OFFICE;
            break;
        default:
            return null;
        }

        return SignerFactory.getInstance(identity,  signatureType);
    }

    /**
     * Updates signer.
     * 
     * @param signer signer object or {@code null}
     */
    public void setSigner(Signer signer) {
        this.signer = signer;
    }

    /**
     * Returns signature source.
     * 
     * @return signature source
     */
    public SharedConstants.PropSigSource getSignatureSource() {
        return signatureSource;
    }
    
    /**
     * Returns backing property map.
     * 
     * @return property map object
     */
    public PropertyMap getPropertyMap() {
        return propertyMap;
    }

    /**
     * Internal method, updates signature source.
     * 
     * @param signatureSource signature source
     */
    public void setSignatureSource(SharedConstants.PropSigSource signatureSource) {
        this.signatureSource = signatureSource;
    }
    
    /**
     * Verifies all envelope signatures using specified publisher identity.
     * 
     * <p>
     * Note that method may throw if publisher identity is not compatible.
     * Use {@link #isEnvelopeSignatureValid(PublisherIdentity)} if searching
     * for a specific signature.
     * 
     * @param identity publisher identity
     * @return {@code true} on all signatures are valid
     * @throws SignerException error during signature validation
     */
    public boolean areSignaturesValid(PublisherIdentity identity) throws SignerException {
        // Checks against the current signature source, using a signer built from the identity
        // rather than the stored one.
        return areSignaturesValid(getSigner(identity), signatureSource);
    }

    /**
     * Checks if a requested signature is present and valid.
     * 
     * @param identity publisher identity
     * @return signature present and valid
     * @throws SignerException invalid publisher identity or signature validation error
     */
    public boolean isEnvelopeSignatureValid(PublisherIdentity identity) throws SignerException {
        return propertyMap.isSignatureValid(getSigner(identity), signatureSource);
    }
    
    /**
     * Checks if a requested signature is present and valid.
     * 
     * <p>
     * Note that caller should assume that this method throws if the contained publisher
     * identity does not match the requested signature signer identity.
     * 
     * @return signature present and valid
     * @throws SignerException signature verification error
     * @see #isEnvelopeSignatureValid(PublisherIdentity)
     */
    public boolean isEnvelopeSignatureValid() throws SignerException {
        // Uses the stored signer, which may be null when the record was built from a property map.
        return propertyMap.isSignatureValid(signer, signatureSource);
    }
    
    /**
     * Returns version of the backing property map.
     * 
     * @return version
     */
    public FneVersion getFneVersion() {
        return propertyMap.readFneVersion();
    }
    
// Support methods

    /**
     * Applies selected signature to envelope.
     * 
     * @throws SignerException signature generation error
     */
    @Override
    protected void applySignature() throws SignerException {
        // Without a signer the envelope is left unsigned.
        if (signer != null) {
            propertyMap.addSignature(signer, signatureSource);
        }
    }
    
    /**
     * Internal method, updates backing property map.
     * 
     * @param propertyMap backing store
     */
    @Override
    protected void setPropertyMap(PropertyMap propertyMap) {
        // Replaces the field only. The signature source is not derived again from the new map.
        this.propertyMap = propertyMap;
    }
}
