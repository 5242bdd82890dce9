package com.tellenix.glservice.endpoints.api.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.ValueLookup;
import com.tellenix.glservice.events.EventManager;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.licensing.LicensingReservations;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reservation base.
 */
public class ReservationApiBase extends ApiBase {
	
	/* Identifiers */

	/** licensing reservation ** @see ReservationApiBase#setLicReservations */
	protected LicensingReservations licReservations;
	/** reservation service ** @see ReservationApiBase#setrService */
	protected ReservationService rService;
	/** object mapper ** @see ReservationApiBase#setObjectMapper */
	protected ObjectMapper objectMapper;
	/** override provider ** @see ReservationApiBase#setOverride */
	protected ValueLookup override;
	/** event manager ** @see ReservationApiBase#setEventManager */
	protected EventManager eventManager;
	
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
		this.rService = rService;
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
		
}
