/*
 * Saves and deletes reservation entries through the Spring Data repository, casting the interface
 * object to its entity class, and can detach an entry from the JPA persistence context. Each save
 * is flushed at once, and it raises the static counter in BaseEntity by one when the static buffer
 * held by GlsUserRepositoryCustomImpl is null.
 */
package com.tellenix.glservice.repositories.custom;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsReservationEntryEntity;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntryRepositoryCustom;
import com.tellenix.glservice.repositories.GlsReservationEntryRepository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsReservationEntryRepositoryImpl implements GlsReservationEntryRepositoryCustom {

	@Autowired
	private GlsReservationEntryRepository rep;
	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public GlsReservationEntry save(GlsReservationEntry entity) {
		// The buffer is read before the save, so the counter decision uses the buffer's state at
		// the time of the call.
		var buffer = GlsUserRepositoryCustomImpl.getBuffer();
		GlsReservationEntry res = rep.save((GlsReservationEntryEntity) entity);
		rep.flush();

		if(buffer == null)
			BaseEntity.setCounter(BaseEntity.getCounter()+1);
		return res;
	}

	@Override
	public void delete(GlsReservationEntry entity) {
		rep.delete((GlsReservationEntryEntity) entity);
	}

	/**
	 * Once detached, the entry is no longer tracked, so later changes to it are not written on
	 * flush.
	 */
	public void detachUsage(GlsReservationEntry entity) {
		entityManager.detach(entity);
	}
}
