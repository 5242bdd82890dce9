package com.tellenix.glservice.interfaces.checkout;

import com.tellenix.glservice.checkout.FeatureTuple;
import com.tellenix.glservice.interfaces.licensing.FeatureRequest;
import com.tellenix.glservice.interfaces.licensing.FeatureState;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.CheckoutScript;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Dictionary;

/**
 * The Interface CheckoutFilter.
 */
public interface CheckoutFilter {

	/**
	 * Create checkout if possible using given feature and state.
	 *
	 * @param fr 			initiating checkout request
	 * @param feature 		feature to be checked out
	 * @param featureState 	feature state sufficient to create checkout
	 * @param instance     The server instance
	 * @return feature tuple for checkout creation or null
	 * @throws FlxException in case of error
	 */
	public FeatureTuple checkout(FeatureRequest fr, GlsFeature feature, FeatureState featureState,
									   GlsServerInstance instance) throws FlxException;
	
	/**
	 * Create checkout if possible using given dictionary, feature, instance
	 *
	 * @param dict 			initiating dictionary
	 * @param feature 		feature to be checked out
	 * @param instance     The server instance
	 * @return feature tuple for checkout creation or null
	 */
	public FeatureTuple checkoutWithDictionary(Dictionary dict, GlsFeature feature, 
			GlsServerInstance instance, String key, CheckoutScript scriptSpec);
}
