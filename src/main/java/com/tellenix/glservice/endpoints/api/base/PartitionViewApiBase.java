package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.ValueLookup;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.interfaces.persistence.GlsPartitionView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.json.MappingJacksonValue;

/**
 * View API Base
 */
public class PartitionViewApiBase extends ApiBase {

	/** override provider ** @see PartitionViewApiBase#setOverride */
	protected ValueLookup override;
	
	/**
	 * @param override the override to set
	 */
	@Autowired
	public void setOverride(ValueLookup override) {
		this.override = override;
	}
		
	/**
	 * Helper method to configure view.
	 * @param obj object
	 * @param orphans include orphans
	 * @param integration use the integration views
	 * @param id include host id
	 * @return jackson view wrapper
	 */
	protected static MappingJacksonValue buildPartitionView(Object obj, boolean orphans, boolean integration, boolean id) {
		MappingJacksonValue wrapper = new MappingJacksonValue(obj);
		String[] keyTable = RequestParams.getKeyTable();
		if (integration) {
			// integration views
			if (orphans && id) {
				wrapper.setSerializationView(GlsPartitionView.PartitionIntegrationViewOrphansHostid.class);
				if (keyTable == null) {
					return wrapper;
				}
			}
			if (orphans) {
				wrapper.setSerializationView(GlsPartitionView.PartitionIntegrationViewOrphans.class);
				if (keyTable == null) {
					return wrapper;
				}
			}
			if (id) {
				wrapper.setSerializationView(GlsPartitionView.PartitionIntegrationViewActiveHostid.class);
				if (keyTable == null) {
					return wrapper;
				}
			}
			wrapper.setSerializationView(GlsPartitionView.PartitionIntegrationViewActive.class);
			if (keyTable == null) {
				return wrapper;
			}
		}
		// standard views
		if (orphans && id) {
			wrapper.setSerializationView(GlsPartitionView.PartitionViewOrphansHostid.class);
			if (keyTable == null) {
				return wrapper;
			}
		}
		if (orphans) {
			wrapper.setSerializationView(GlsPartitionView.PartitionViewOrphans.class);
			if (keyTable == null) {
				return wrapper;
			}
		}
		if (id) {
			wrapper.setSerializationView(GlsPartitionView.PartitionViewActiveHostid.class);
			if (keyTable == null) {
				return wrapper;
			}
		}
		wrapper.setSerializationView(GlsPartitionView.PartitionViewActive.class);
		return wrapper;
	}
	
}
