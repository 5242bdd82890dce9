package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;

import java.util.LinkedList;
import java.util.List;

/**
 * Provides support for generating or parsing feature records.
 */
public class FeatureRecord extends MessageRecord {

    /**
     * Indicates all Features included within this instance
     * are signed.  True by default.
     */
    private boolean featuresSigned = true;

    /**
     * Indicates all Features included within this instance
     * have been previously signed and have not been modified.
     * Defaults to false.
     */
    private boolean featuresPresigned;

    /**
     * Indicates whether metered features may be added to this instance.
     * Defaults to false.
     */
    private boolean meteredFeaturesAllowed;

    /**
     * Indicates whether overdraft is allowed for this instance.
     * Defaults to false.
     */
    private boolean overdraftAllowed;
    
    /**
     * Signer that has signed or will sign
     * the features inside this instance.
     */
    protected Signer featureSigner;
    
    /**
     * Signature source for the signer that has signed or will sign
     * the features inside this instance.
     *
     * @see #featureSigner
     */
    protected PropSigSource featureSigSource;
    
    /**
     * Creates a properly initialized instance, allowing
     * the signature of encapsulated Features.
     *
     * @param signer Signer used to sign encapsulated Features
     * @param type MessageType of the encapsulating properties
     */
    protected FeatureRecord(Signer signer, PropMessageType type) {
        super(signer, type);
    }

    /**
     * Creates a properly initialized instance from a set of properties.
     *
     * @param propertyMap Properties representing the instance
     */
    protected FeatureRecord(PropertyMap propertyMap) {
        super(propertyMap);
    }

    /**
     * Returns true if all encapsulated Features are signed.
     *
     * @return True if all encapsulated Features are signed
     */
    public boolean areFeaturesSigned() {
        return featuresSigned;
    }

    /**
     * Changes the signed flag of the encapsulated Features.
     * @param featuresSigned New signed flag value
     */
    public void setSignedFeatures(boolean featuresSigned) {
        this.featuresSigned = featuresSigned;
    }

    /**
     * Returns true if all encapsulated Features are previously signed
     * and have not been modified.
     *
     * @return True if all encapsulated Features are previously signed
     */
    public boolean areFeaturesPresigned() {
        return featuresPresigned;
    }

    /**
     * Changes the presigned flag of the encapsulated Features.
     * <p>
     * Presigned features keep their existing signature when this
     * instance is signed.
     *
     * @param featuresPresigned New presigned flag value
     */
    public void setPresignedFeatures(boolean featuresPresigned) {
        this.featuresPresigned = featuresPresigned;
    }

    public boolean areMeteredFeaturesAllowed() {
        return meteredFeaturesAllowed;
    }

    public void setMeteredFeaturesAllowed(boolean meteredFeaturesAllowed) {
        this.meteredFeaturesAllowed = meteredFeaturesAllowed;
    }

    public boolean isOverdraftAllowed() {
        return overdraftAllowed;
    }

    public void setOverdraftAllowed(boolean overdraftAllowed) {
        this.overdraftAllowed = overdraftAllowed;
    }

    
    /**
     * Sets the signer that is expected to sign
     * the encapsulated features, along with the signature source.
     *
     * @param signer The feature signer.
     *
     * @param signatureSource Signature source to use with signer.
     */
    public void setFeatureSigner(Signer signer, PropSigSource signatureSource) {
        this.featureSigner = signer;
        this.featureSigSource = signatureSource;

    }

    /**
     * Adds all Features encapsulated in the passed parameter
     * <p>
     * Note that if {@link #meteredFeaturesAllowed meteredFeatures} are
     * not allowed, any metered features will be ignored.
     *
     * @param features The FeatureRecord to copy from
     *
     * @see #meteredFeaturesAllowed
     */
    public void addFeatures(FeatureRecord features) {
        // The source's served features come back from getFeatures too, and are added here under
        // LICENSE like plain ones.
        Feature[] featureArray = features.getFeatures();
        if(featureArray != null) {
            for (Feature feature : featureArray) {
                addFeature(feature);
            }
        }
    }

    /**
     * Allows a single feature (or Increment) to
     * be added to the current set of features within
     * this instance.
     *
     * @param feature The feature to add.
     */
    public void addFeature(Feature feature) {
        // Metered features are dropped without any error unless metered features are allowed. An
        // unmetered feature is always added.
        if (!feature.isMetered() || meteredFeaturesAllowed) {
            propertyMap.addStructValue(PropName.LICENSE, feature);
        }
    }

    /**
     * Gets an array of all encapsulated Features
     * <p>
     * Features stored under
     * {@link com.tellenix.lm.SharedConstants.PropName#SERVED_LICENSE} are
     * returned as {@link com.tellenix.lm.binary.ServedFeature}s, followed by
     * the features stored under
     * {@link com.tellenix.lm.SharedConstants.PropName#LICENSE}.
     *
     * @return Feature[] Object array with all encapsulated Features
     */
    public Feature[] getFeatures() {
        // Served features come first, then plain ones, so indexes in the returned array follow
        // that order.
        List<Feature> features = new LinkedList<Feature>();
     
        PropertyMap[] featureArray = propertyMap.getStructValues(PropName.SERVED_LICENSE);
        if(featureArray != null) {
            for (int i = 0; i < featureArray.length; i++) {
                features.add(new ServedFeature(featureArray[i]));
            }
        }

        featureArray = propertyMap.getStructValues(PropName.LICENSE);
        if(featureArray != null) {
            for (int i = 0; i < featureArray.length; i++) {
                features.add(new Feature(featureArray[i]));
            }
        }
       
        return features.toArray(new Feature[features.size()]);
    }

    /**
     * Returns true if all encapsulated Feature signatures are valid.
     *
     * @see #setFeatureSigner
     *
     * @return true if all encapsulated Feature signatures are valid.
     *
     * @throws FlxException if an error occurs
     */
    public boolean areFeatureSignaturesValid() throws FlxException {
        // Checks only entries stored under LICENSE, not those under SERVED_LICENSE.
        return areSignaturesValid(featureSigner, featureSigSource, PropName.LICENSE);
    }

    public boolean isFeatureSignatureValid(Feature feature) throws FlxException {
        // If the feature wraps a nested LICENSE struct, that inner struct's signature is checked
        // instead of the feature's own.
        PropertyMap propertyMap = feature.getStructValue(PropName.LICENSE);
        if (propertyMap == null){
            // No envelope, use Feature
            propertyMap = feature;
        }
        return propertyMap.isSignatureValid(featureSigner, featureSigSource);
    }

    /**
     * Returns true if all signatures of this FeatureRecord are valid.
     * <p>
     * This is the envelope signature and all Feature signatures.
     *
     * @return true if the signature is valid
     */
    public boolean areSignaturesValid() throws FlxException {
        // Short-circuits, so feature signatures are not checked when the envelope signature fails.
        return isEnvelopeSignatureValid() && areFeatureSignaturesValid();
    }

    /**
     * Signs all features present, then calls super-class
     * representation to sign the overall instance.
     *
     * @throws SignerException if an error occurred.
     */
    @Override
    protected void applySignature() throws SignerException {

        // Without a feature signer, the record's signer and source are copied into the feature
        // fields. The copy persists, so later checks of feature signatures use them too.
        if (signer != null || featureSigner != null) {
            if (featureSigner == null) {
                featureSigner = signer;
                featureSigSource = signatureSource;
            }
            // Served licenses take precedence over plain licenses
            boolean isUpgrade = true;
            PropertyMap[] featureArray = propertyMap.getStructValues(PropName.SERVED_LICENSE);
                
            // Only one list is processed. If any SERVED_LICENSE entry exists, LICENSE entries get
            // neither a feature id nor a signature change.
            if (featureArray == null){
                featureArray = propertyMap.getStructValues(PropName.LICENSE);
                isUpgrade = false;
            } 

            if(featureArray != null) {
                for (PropertyMap aFeatureArray : featureArray) {

                    // The FEATURE_ID is filled in before signing, so the signature is computed
                    // over a record that already carries it.
                    Feature f1 = (isUpgrade?new ServedFeature(aFeatureArray):new Feature(aFeatureArray));

                    // Generate the feature id checksum, which is NOT
                    // the signature.
                    if(f1.getFeatureId().length() == 0)
                         f1.setFeatureId(createFeatureId(f1));

                    // Presigned features keep whatever signature they have, and the featuresSigned
                    // flag is ignored.
                    if (!featuresPresigned){
                        if (featuresSigned) {
                            f1.addSignature(featureSigner, featureSigSource);
                        } else {
                            // Unsigned mode strips any existing signatures from each feature.
                            f1.removeAllValues(PropName.SIGNATURE);
                        }
                    }
                }
            }
        }
        // The envelope is signed last, after every feature has been changed. Otherwise the
        // envelope signature would not cover the final feature content.
        super.applySignature();
    }

    /**
     * Removes the list of features from the property map.
     */
    protected void initStatusList() {
        // Clears both plain and served lists so no stale features survive.
        propertyMap.removeAllValues(PropName.LICENSE);
        propertyMap.removeAllValues(PropName.SERVED_LICENSE);
    }

    /**
     * Creates the feature ID for the specified feature.
     * <p>
     * This method is not intended to verify signatures but to
     * calculate the FEATURE_ID field value.
     *
     * @param feature The feature whose ID is being generated.
     *
     * @return The feature ID.
     */
    protected String createFeatureId(Feature feature) {
       // Subclasses may override this to change how FEATURE_ID values are generated.
       return feature.generateFeatureId();
    }
}
