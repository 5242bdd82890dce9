/*
 * Custom repository operations to save or delete a feature; save returns the stored feature.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsFeatureRepositoryCustom {
	public GlsFeature save(GlsFeature feature);

	public void delete(GlsFeature feature);


}
