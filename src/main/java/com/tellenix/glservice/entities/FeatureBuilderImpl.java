/*
 * Turns the feature properties gathered by GlsFeatureBuilderBase into a new GlsFeatureEntity. Most
 * fields are copied as they stand, but optional text and date fields are copied only when present,
 * and the metered-only fields only for metered features. The numeric version is derived from the
 * version string, not supplied by the caller.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.VersionUtils;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureBuilderBase;
import com.tellenix.glservice.types.FeatureType;

/**
 * Implementation of builder for GlsFeature,
 *      builder accumulates necessary properties for GlsFeature object then returns ready to use GlsFeature instance
 */
class FeatureBuilderImpl extends GlsFeatureBuilderBase
{
	
	public FeatureBuilderImpl( String featureName, String featureVersion)
	{
		super( featureName, featureVersion);
	}

	@Override
	public GlsFeature build()
	{
		boolean initialized = UserBuilderBeanImpl.isInitialized();
		GlsFeatureEntity feature = new GlsFeatureEntity();
		feature.setExpiry( expiry);
		feature.setFeatureId( featureId);
		feature.setFeatureKind( featureKind);
		feature.setFeatureName( featureName);
		feature.setFeatureVersion( featureVersion);
		// Recomputed on every build from whatever featureVersion holds at that moment.
		feature.setNumericVersion( VersionUtils.toNumericVersion( featureVersion));
		feature.setIssued( issued);
		// Issuer, notice, serial number and vendor string are copied only when non-empty, so a
		// null or an empty string leaves the entity's own value untouched.
		if( hasText( issuer)) {
			feature.setIssuer( issuer);
		}
		if( hasText( notice)) {
			feature.setNotice( notice);
		}
		feature.setOverdraftCount( overdraftCount);
		if( hasText( serialNumber)) {
			feature.setSerialNumber( serialNumber);
		}
		feature.setStarts( starts);
		if( isPresent( entitlementExpiration)) {
			feature.setEntitlementExpiration( entitlementExpiration);
		}
		feature.setType( type);
		feature.setFeatureCount( featureCount);
		feature.setUsed( used);
		feature.setAssignedReserved( assignedReserved);
		feature.setUnassignedReserved( unassignedReserved);
		feature.setVendor( vendor);
		if( hasText( vendorString)) {
			feature.setVendorString( vendorString);
		}
		feature.setSelectorsDictionary( selectorsDictionary);
		feature.setSignedFeature( signedFeature);
		// type must be non-null here, because the check calls equals on it. The reusable flag and
		// undo interval are copied only when the type is METERED.
		if( type.equals( FeatureType.METERED)) {
			feature.setMeteteredReusable( meteredReusable);
			feature.setMeteredUndoInterval( meteredUndoInterval);
		}
		feature.setBorrowInterval( borrowInterval);
		feature.setRenewInterval( renewInterval);
		feature.setServerHostIds( serverHostIds);
		feature.setReceivedTime( receivedTime);
		feature.setVersionFormat( versionFormat);
		feature.setLineItems( lineItems);
		if( initialized) {
			int count = BaseEntity.getCounter();
			count++;
			BaseEntity.setCounter( count);
		}
		return feature;
	}

	/**
	 * True only for a non-null string of length one or more, so "a" gives true while null and an
	 * empty string give false.
	 */
	private boolean hasText( String testString) {
		return (testString != null) && !testString.isEmpty();
	}

	private boolean isPresent( Object obj) {
		return obj != null;
	}
}
