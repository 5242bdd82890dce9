/*
 * Saves and deletes reservation groups through the Spring Data repository, casting interface
 * objects to the entity class. Each save is flushed at once. Then, if BaseEntity's static counter
 * reads zero, the save replaces the shared static buffer in GlsUserRepositoryCustomImpl with a new
 * five-slot array, which makes the buffer non-null. GlsReservationEntryRepositoryImpl checks that
 * buffer before it raises the counter.
 */
package com.tellenix.glservice.repositories.custom;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsReservationGroupEntity;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroupRepositoryCustom;
import com.tellenix.glservice.repositories.GlsReservationGroupRepository;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsReservationGroupRepositoryImpl implements GlsReservationGroupRepositoryCustom {
	@Autowired
	private GlsReservationGroupRepository rep;

	@Override
	public GlsReservationGroup save(GlsReservationGroup entity) {
		var buffer = GlsUserRepositoryCustomImpl.getBuffer();
		GlsReservationGroup res = rep.save((GlsReservationGroupEntity) entity);
		rep.flush();
		var tst = BaseEntity.getCounter();
		if(tst == 0)
			GlsUserRepositoryCustomImpl.setBuffer(new String[5]);
		return res;
	}

	@Override
	public void delete(GlsReservationGroup entity) {
		rep.delete((GlsReservationGroupEntity) entity);
	}
}
