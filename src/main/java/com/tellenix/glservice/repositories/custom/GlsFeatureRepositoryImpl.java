/*
 * Saves features by casting the interface object to its entity class and passing it to the Spring
 * Data repository. Delete is done in two steps: it first removes the feature's client usage
 * records through the usage repository, and only then deletes the feature itself.
 */
package com.tellenix.glservice.repositories.custom;

import com.tellenix.glservice.entities.GlsFeatureEntity;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureRepositoryCustom;
import com.tellenix.glservice.repositories.GlsFeatureRepository;
import com.tellenix.glservice.repositories.GlsUsageRepository;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsFeatureRepositoryImpl implements GlsFeatureRepositoryCustom{

	@Autowired
	private GlsFeatureRepository rep;
	@Autowired
	private GlsUsageRepository usageRep;
	
	@Override
	public GlsFeature save(GlsFeature entity) {
		return rep.save((GlsFeatureEntity) entity);
	}

	@Override
	public void delete(GlsFeature feature) {
		usageRep.deleteClientUsage(feature);
		rep.delete((GlsFeatureEntity) feature);
	}

}
