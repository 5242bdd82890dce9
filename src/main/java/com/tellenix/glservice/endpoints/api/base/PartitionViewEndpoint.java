/*
 * Picks the Jackson serialization view for a partition response from four flags and wraps the
 * value with it. applySerializationView tests flag combinations from most to least specific, with
 * a separate integration chain first. ApiHelper.getReturnFlag decides whether the first match is
 * returned, or whether every matching view is set in turn and the last one is kept. Subclasses
 * also get injected override settings.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.OverrideSettings;
import com.tellenix.glservice.endpoints.api.misc.ApiHelper;
import com.tellenix.glservice.interfaces.persistence.GlsPartitionView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.json.MappingJacksonValue;

/**
 * Base partition view endpoint applies appropriate serialization filter for integration view, orphaned entitlements, hostID, line item info. 
 * Provides autowired OverrideSettings object.
 *
 *
 */
public class PartitionViewEndpoint extends BaseEndpoint {

	protected OverrideSettings override;

	/**
	 * @param override the override to set
	 */
	@Autowired
	public void setOverride(OverrideSettings override) {
		this.override = override;
	}
	
	protected static MappingJacksonValue applySerializationView(Object theValue, boolean includeOrphans,
			 boolean isIntegration, boolean displayHostid, boolean includeEntitlementInfo) {
		
		// a nonzero flag returns on the first matching view, otherwise the later views overwrite it
		int returnFlag = ApiHelper.getReturnFlag();
		// Spring's Jackson message converter reads the view from this wrapper when it writes the
		// response body.
		MappingJacksonValue mapping = new MappingJacksonValue(theValue);
		
		// With a nonzero flag the integration chain always returns by its last step, so the checks
		// below run only for non-integration requests or when the flag is 0; for example, orphans
		// true and hostid false gives PartitionIntegrationViewOrphans.
		if(isIntegration) {
			if(includeOrphans && displayHostid) {
				mapping.setSerializationView(GlsPartitionView.PartitionIntegrationViewOrphansHostid.class);
				if(returnFlag != 0) {
					return mapping;
				}
			}
			if(includeOrphans) {
				mapping.setSerializationView(GlsPartitionView.PartitionIntegrationViewOrphans.class);
				if(returnFlag != 0) {
					return mapping;
				}
			}
			if(displayHostid) {
				mapping.setSerializationView(GlsPartitionView.PartitionIntegrationViewActiveHostid.class);
				if(returnFlag != 0) {
					return mapping;
				}
			}
			// Checked after orphans and hostid, so an integration request with both orphans and
			// entitlement info gets the orphans view when the flag is nonzero.
			if(includeEntitlementInfo) {
				mapping.setSerializationView(GlsPartitionView.PartitionIntegrationViewActiveWithLineItemInfo.class);
				if(returnFlag != 0) {
					return mapping;
				}
			}
			
			mapping.setSerializationView(GlsPartitionView.PartitionIntegrationViewActive.class);
			if(returnFlag != 0) {
				return mapping;
			}
		}
		
		// Combinations are ordered so a case with more flags set is matched before its subsets;
		// for example, orphans and entitlement info without hostid fail this test and match the
		// next one, giving PartitionViewOrphansWithLineItemInfo.
		if(includeOrphans && displayHostid && includeEntitlementInfo) {
			mapping.setSerializationView(GlsPartitionView.PartitionViewOrphansHostIdWithLineItemInfo.class);
			if(returnFlag != 0) {
				return mapping;
			}
		}

		if(includeEntitlementInfo && includeOrphans) {
			mapping.setSerializationView(GlsPartitionView.PartitionViewOrphansWithLineItemInfo.class);
			if(returnFlag != 0) {
				return mapping;
			}
		}

		if(includeOrphans && displayHostid) {
			mapping.setSerializationView(GlsPartitionView.PartitionViewOrphansHostid.class);
			if(returnFlag != 0) {
				return mapping;
			}
		}

		if(displayHostid && includeEntitlementInfo) {
			mapping.setSerializationView(GlsPartitionView.PartitionViewActiveHostIdWithLineItemInfo.class);
			if(returnFlag != 0) {
				return mapping;
			}
		}
		if(includeOrphans) {
			mapping.setSerializationView(GlsPartitionView.PartitionViewOrphans.class);
			if(returnFlag != 0) {
				return mapping;
			}
		}
		
		if(displayHostid) {
			mapping.setSerializationView(GlsPartitionView.PartitionViewActiveHostid.class);
			if(returnFlag != 0) {
				return mapping;
			}
		}
		if(includeEntitlementInfo) {
			mapping.setSerializationView(GlsPartitionView.PartitionViewActiveWithLineItemInfo.class);
			if(returnFlag != 0) {
				return mapping;
			}
		}
		// Fallback for when no flag is set; with returnFlag 0 this unconditional call also
		// replaces whatever view an earlier branch set.
		mapping.setSerializationView(GlsPartitionView.PartitionViewActive.class);
		return mapping;

	}
	
}
