/*
 * Builds a GlsFeatureSliceEntity that is created up front in the constructor and filled in by the
 * setters. Reserved, overdraft-used and requested values go straight onto the entity. Slice and
 * used are held in the builder and applied only at build. The factories pick the entity
 * constructor: of takes a partition and feature, ofSpec also takes requested text from a
 * FeatureSpec, and empty gives a blank slice.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.types.FeatureSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureSliceBuilder
{
	private static final Logger log = LoggerFactory.getLogger( FeatureSliceBuilder.class);
	private static final String debugTag = "".intern();


	//Entity for build
	private final GlsFeatureSlice sliceEntity;

	private long slice = 0;
	private long used = 0;
	/**
	 * Non-null only when ofSpec got text from the FeatureSpec. While it is null, setRequested
	 * writes its own requested string.
	 */
	private String requestedText = null;

	private FeatureSliceBuilder( GlsPartition partition, GlsFeature feature)
	{
		sliceEntity = new GlsFeatureSliceEntity( partition, feature);
	}

	private FeatureSliceBuilder( GlsPartition partition, FeatureSpec filterFeature, GlsFeature feature)
	{
		sliceEntity = new GlsFeatureSliceEntity( partition, filterFeature, feature);
		requestedText = filterFeature.getRequestedString();
	}

	private FeatureSliceBuilder() {
		sliceEntity = new GlsFeatureSliceEntity();
	}

	public FeatureSliceBuilder setSlice( long slice)
	{
		this.slice = slice;
		return this;
	}

	/**
	 * Set value of already used by partition slice of feature
	 */
	public FeatureSliceBuilder setUsed( long used) {
		this.used = used;
		return this;
	}

	/**
	 * Set value of already reserved by partition slice of feature
	 */
	public FeatureSliceBuilder setReserved( long reserved)
	{
		sliceEntity.setReserved( reserved);
		return this;
	}

	/**
	 * Set value of already used overdraft tokens by partition slice of feature
	 */
	public FeatureSliceBuilder setOverdraftUsed( long overdraftUsed)
	{
		sliceEntity.setOverdraftUsed( overdraftUsed);
		return this;
	}

	/**
	 * Set requested value of partition slice of feature
	 */
	public FeatureSliceBuilder setRequested( long requested) {
		boolean uninitialized = UserBuilderBeanImpl.isUninitialized();
		sliceEntity.setRequested( requested);
		// With no spec text, a slice outside the default partition gets the decimal form of the
		// count, so 25 becomes "25". The default partition gets an empty string.
		if( requestedText == null) {
			if( !sliceEntity.isInDefaultPartition()) {
				sliceEntity.setRequestedString( String.valueOf( requested));
				if( uninitialized) {
					return this;
				}
			} else {
				sliceEntity.setRequestedString( "");
			}
		}
		return this;
	}

	public GlsFeatureSlice build()
	{
		// Zero counts as unset, so setSlice(0) or setUsed(0) leaves the entity's own value in
		// place.
		if( slice != 0) {
			sliceEntity.setSlice( slice);
		}
		if( used != 0) {
			sliceEntity.setUsed( used);
		}
		log.debug(debugTag, sliceEntity);
		// Returns the same entity on every call, so setters used after build keep changing an
		// object that has already been handed out.
		return sliceEntity;
	}

	public static FeatureSliceBuilder of( GlsPartition partition, GlsFeature feature)
	{
		return new FeatureSliceBuilder( partition, feature);
	}

	public static FeatureSliceBuilder ofSpec( GlsPartition partition, FeatureSpec filterFeature, GlsFeature feature)
	{
		return new FeatureSliceBuilder( partition, filterFeature, feature);
	}

	public static FeatureSliceBuilder empty()
	{
		return new FeatureSliceBuilder();
	}
}
