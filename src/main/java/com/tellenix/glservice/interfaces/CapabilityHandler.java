/*
 * Two calls on a GlsServerInstance: matchFeatures takes requested Feature names with a Signer and
 * a Timestamp and returns GlsFeature entries, while applyCapabilityResponse applies a
 * CapabilityResponseRecord at a given Timestamp.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;

import java.util.List;

public interface CapabilityHandler {

	public List<GlsFeature> matchFeatures(GlsServerInstance inst, Feature[] names, Signer signer, Timestamp stamp);

	/**
	 * The only method here that declares a checked exception, so failures applying a record
	 * surface as FlxException.
	 */
	public void applyCapabilityResponse(GlsServerInstance inst, CapabilityResponseRecord rec, Timestamp stamp) throws FlxException;
}
