package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.checkout.CheckoutFilter;
import com.tellenix.glservice.interfaces.configuration.LicensingConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.types.CheckoutScript;
import com.tellenix.lm.binary.Dictionary;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Abstract the explicit checking of features slices from within the bean method that uses it.
 */
public class FeatureSliceFilter implements Predicate<GlsFeatureSlice> {
	private static FormatLogger logger = FormatLogger.getLogger(FeatureSliceFilter.class);
	private final Map<Long, Boolean> matchCache = new HashMap<>();
	private final LicensingConfiguration configuration;
	private final CheckoutFilter checkoutFilter;
	private final GlsRequest requestBean;

	public FeatureSliceFilter(LicensingConfiguration configuration, CheckoutFilter checkoutFilter,
							  GlsRequest requestBean) {
		this.configuration = configuration;
		this.checkoutFilter = checkoutFilter;
		this.requestBean = requestBean;
	}

	/**
	 * Evaluate whether the slice matches the selection fields present on the request.
	 *
	 * @param glsFeatureSlice possibly a matching slice
	 * @return true if the slice matches the request filter fields; always true if there are none
	 */
	@Override
	public boolean test(GlsFeatureSlice glsFeatureSlice) {
		final GlsServerInstance serverInstance = requestBean.getServerInstance();
		final CheckoutScript checkoutScript = configuration.getCheckoutScript(serverInstance);

		// no selector fields means every slice matches
		final Dictionary dictionary = requestBean.getCapabilityRequest().getFeatureSelectorDictionary();
		if(dictionary == null || dictionary.size() == 0)
			return true;
		/**
		 * Check the cache by feature ID, on the premise that all the slices under a feature
		 * entry either match or not.
		 */
		final Long featureId = glsFeatureSlice.getFeature().getId();
		if(matchCache.containsKey(featureId)){
			return matchCache.get(featureId);
		}

		final boolean isMatch = this.checkoutFilter.checkoutWithDictionary(dictionary, glsFeatureSlice.getFeature(),
				serverInstance, glsFeatureSlice.getFeatureVersion(), checkoutScript) != null;
		matchCache.put(featureId, isMatch);
		return isMatch;
	}

	/**
	 * Clears the per-feature match cache.
	 */
	public void clearCache() {
		this.matchCache.clear();
	}
}
