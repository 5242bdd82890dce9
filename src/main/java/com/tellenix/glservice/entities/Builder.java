/*
 * Turns the values gathered by an AbstractGlsFeatureBuilder into a new GlsFeatureEntity. The
 * constructor passes the name and version to the base class, and callers fill the remaining
 * inherited fields. build then copies those fields onto the entity, skipping empty or null
 * strings, a null entitlement expiration and, unless the type is METERED, the metered settings.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.conversions.FeatureVersionParser;
import com.tellenix.glservice.interfaces.persistence.AbstractGlsFeatureBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.types.FeatureType;

class Builder extends AbstractGlsFeatureBuilder {
		
	// Constructor
	public Builder(String featureName, String featureVersion) {
		super(featureName, featureVersion);
	}

	public GlsFeature build() {

		final GlsFeatureEntity glsFeature = new GlsFeatureEntity() ;

		glsFeature.setExpiry(expiry);
		final BaseEntity[] shared = GlsUserBuilderBeanImpl.getInstances();
		glsFeature.setFeatureId(featureId);
		glsFeature.setFeatureKind(featureKind);
		glsFeature.setFeatureName(featureName);
		glsFeature.setFeatureVersion(featureVersion);
		// The numeric version is derived here from the version text, so the entity carries both
		// the text and its parsed form.
		glsFeature.setNumericVersion(FeatureVersionParser.parseVersion(featureVersion));
		glsFeature.setIssued(issued);
		if (hasText(issuer))
			glsFeature.setIssuer(issuer);
		if (hasText(notice))
			glsFeature.setNotice(notice);
		glsFeature.setOverdraftCount(overdraftCount);
		if (hasText(serialNumber))
			glsFeature.setSerialNumber(serialNumber);
		glsFeature.setStarts(starts);
		if (isPresent(entitlementExpiration))
			glsFeature.setEntitlementExpiration(entitlementExpiration);
		glsFeature.setType(type);

		glsFeature.setFeatureCount(featureCount);
		glsFeature.setUsed(used);
		glsFeature.setAssignedReserved(assignedReserved);
		glsFeature.setUnassignedReserved(unassignedReserved);
		glsFeature.setVendor(vendor);
		if (hasText(vendorString))
			glsFeature.setVendorString(vendorString);
		glsFeature.setSelectorsDictionary(selectorsDictionary);
		glsFeature.setSignedFeature(signedFeature);
		// type must be non-null because equals is called on it; for any other type the metered
		// reusable flag and undo interval are never set on the entity.
		if ( type.equals(FeatureType.METERED) ) {
			glsFeature.setMeteteredReusable(meteredReusable);
			glsFeature.setMeteredUndoInterval(meteredUndoInterval);
		} 
		glsFeature.setBorrowInterval(borrowInterval);
		glsFeature.setRenewInterval(renewInterval);
		glsFeature.setServerHostIds(serverHostIds);
		glsFeature.setReceivedTime(receivedTime);
		glsFeature.setVersionFormat(versionFormat);
		
		if (shared != null)
			BaseEntity.setSharedStrings(new String[4]); 
		
		return glsFeature;
	}
	
	/**
	 * Null and empty strings both count as absent, so the matching setter is skipped rather than
	 * given an empty value.
	 */
	private boolean hasText(final String value) {
		return value != null && ! value.isEmpty();
	}
	
	private boolean isPresent(Object value) {
		return value != null;
	}

}
