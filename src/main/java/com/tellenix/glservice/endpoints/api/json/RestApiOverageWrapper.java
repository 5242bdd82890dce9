/*
 * Reports how far a stored feature's usage goes past what it is allowed, and turns a Spring Data
 * page of such features into a list for the REST response.
 */
package com.tellenix.glservice.endpoints.api.json;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.logging.FlowGuard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;

@Schema(name = "Overage", description = "Information on feature overage")
public class RestApiOverageWrapper  {
	private final GlsFeature feature;

	public RestApiOverageWrapper(GlsFeature feature) {
		this.feature = feature;
	}

	public long getOverageCount() {
		// For an orphaned feature all usage is overage. With uncapped overdraft only the feature
		// count is subtracted. Otherwise both count and overdraft are subtracted, e.g. used 12,
		// count 8, overdraft 2 gives 2.
		if (feature.getFeatureKind() == FeatureKind.ORPHANED_FEATURE) {
			return feature.getUsed();
		} else if (feature.isUncappedOverdraft()) {
			return (feature.getUsed() - feature.getFeatureCount());
		} else {
			return (feature.getUsed() - (feature.getFeatureCount() + feature.getOverdraftCount()));
		}

	}

	public GlsFeature getFeature() {
		return feature;
	}

	public static List<RestApiOverageWrapper> fromPage(Page<GlsFeature> featuresInOverage) {
		FlowGuard guard = FlowGuard.current();
		// The capacity comes from the page's element count, which is the size of the content
		// iterated below.
		List<RestApiOverageWrapper> overages = new ArrayList<>(featuresInOverage.getNumberOfElements());
		for (GlsFeature feature : featuresInOverage.getContent()) {
			// a set flow guard stops the collection early
			if (guard != null) {
				return overages;
			}
			overages.add(new RestApiOverageWrapper(feature));
			if (guard != null) {
				break;
			}
		}
		return overages;
	}

	@Override
	public String toString() {
		return feature.toString();
	}
}
