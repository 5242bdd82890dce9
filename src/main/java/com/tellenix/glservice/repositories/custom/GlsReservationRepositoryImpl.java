/*
 * Saves and deletes reservations through the Spring Data repository, casting the interface object
 * to its entity class.
 */
package com.tellenix.glservice.repositories.custom;

import com.tellenix.glservice.entities.GlsReservationEntity;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationRepositoryCustom;
import com.tellenix.glservice.repositories.GlsReservationRepository;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsReservationRepositoryImpl implements GlsReservationRepositoryCustom {

	@Autowired
	private GlsReservationRepository rep;

	@Override
	public GlsReservation save(GlsReservation entity) {
		GlsReservation res = rep.save((GlsReservationEntity) entity);
		// Flushing sends the insert or update to the database now, so a constraint failure shows
		// up in this call rather than at commit.
		rep.flush();
		return res;
	}

	@Override
	public void delete(GlsReservation entity) {
		rep.delete((GlsReservationEntity) entity);
	}

}
