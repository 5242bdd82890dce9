package com.tellenix.glservice.endpoints.api.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.ValueLookup;
import com.tellenix.glservice.events.EventManager;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.RulesCache;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.licensing.LicensingReservations;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reservation base.
 */
public class ReservationApiBase extends ApiBase {
	
	/* Identifiers */

	/** licensing reservation ** @see ReservationApiBase#setLicReservations */
	protected LicensingReservations licReservations;
	/** reservation service ** @see ReservationApiBase#setrService */
	protected ReservationService reservationService;
	/** object mapper ** @see ReservationApiBase#setObjectMapper */
	protected ObjectMapper objectMapper;
	/** override provider ** @see ReservationApiBase#setOverride */
	protected ValueLookup override;
	/** event manager ** @see ReservationApiBase#setEventManager */
	protected EventManager eventManager;
	/** rules cache ** @see ReservationApiBase#setRulesCache */
	protected RulesCache rulesCache;
	
	/* Injected properties */
	
	/**
	 * Property injection.
	 * @param licReservations licensing reservations
	 */
	@Autowired
	public void setLicReservations(LicensingReservations licReservations) {
		this.licReservations = licReservations;
	}

	/**
	 * Property injection.
	 * @param rService reservation service
	 */
	@Autowired
	public void setrService(ReservationService rService) {
		this.reservationService = rService;
	}

	/**
	 * Property injection.
	 * @param objectMapper object mapper
	 */
	@Autowired
	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}
	
	/**
	 * Injected property.
	 * @param override override provider
	 */
	@Autowired
	public void setOverride(ValueLookup override) {
		this.override = override;
	}

	/**
	 * Inject property.
	 * @param eventManager event manager.
	 */
	@Autowired
	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	/**
	 * Property injection.
	 * @param rulesCache rules cache
	 */
	@Autowired
	public void setRulesCache(RulesCache rulesCache) {
		this.rulesCache = rulesCache;
	}

	/* Lookups */

	/**
	 * Refuses the request on the backup server of a failover pair; reservations are kept on the main server.
	 * @param instance server instance
	 * @throws FlxException if the instance is a backup
	 */
	protected void checkNotBackup(GlsServerInstance instance) throws FlxException {
		if (instance.getFailOverRole() == SharedConstants.FailOverRole.BACKUP) {
			throw new ApiException("glsErr.reservationsOnBackup", instance.getServerInstanceId());
		}
	}

	/**
	 * @param instance server instance
	 * @param gid reservation group id
	 * @return the reservation group of the instance
	 * @throws FlxException if there is no such group
	 */
	protected GlsReservationGroup getReservationGroup(GlsServerInstance instance, long gid) throws FlxException {
		GlsReservationGroup group = reservationService.findGroupById(instance, gid);
		if (group == null) {
			throw new ResourceNotFoundException("glsErr.reservationGroupNotFound", gid);
		}
		return group;
	}

	/**
	 * @param instance server instance
	 * @param gid reservation group id
	 * @param rid reservation id
	 * @return the reservation, which belongs to the group
	 * @throws FlxException if there is no such reservation in the group
	 */
	protected GlsReservation getReservation2(GlsServerInstance instance, long gid, long rid) throws FlxException {
		GlsReservation reservation = reservationService.findReservationById(instance, rid);
		if (reservation == null || reservation.getGroup().getId() != getReservationGroup(instance, gid).getId().longValue()) {
			throw new ResourceNotFoundException("glsErr.reservationNotFound", rid);
		}
		return reservation;
	}

	/**
	 * @param instance server instance
	 * @param gid reservation group id
	 * @param rid reservation id
	 * @param eid reservation entry id
	 * @return the entry, which belongs to the reservation of the group
	 * @throws FlxException if there is no such entry in the reservation
	 */
	protected GlsReservationEntry getReservationEntry(GlsServerInstance instance, long gid, long rid, long eid) throws FlxException {
		GlsReservation reservation = getReservation2(instance, gid, rid);
		GlsReservationEntry entry = reservationService.findEntryById(instance, eid);
		if (entry == null || entry.getReservation().getId().longValue() != reservation.getId().longValue()) {
			throw new ResourceNotFoundException("glsErr.reservationEntryNotFound", eid);
		}
		return entry;
	}
		
}
