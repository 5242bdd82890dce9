/*
 * Saves server instances by casting the interface object to its entity class and returning what
 * the Spring Data repository hands back.
 */
package com.tellenix.glservice.repositories.custom;

import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceRepositoryCustom;
import com.tellenix.glservice.repositories.GlsServerInstanceRepository;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsServerInstanceRepositoryImpl implements GlsServerInstanceRepositoryCustom {

	@Autowired
	private GlsServerInstanceRepository repository;

	@Override
	public GlsServerInstance save(GlsServerInstance entity) {

		// Any other implementation of the interface fails here with a ClassCastException.
		return repository.save((GlsServerInstanceEntity) entity);
	}

}
