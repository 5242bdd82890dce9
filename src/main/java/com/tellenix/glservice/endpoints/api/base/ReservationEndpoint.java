/*
 * Supplies subclass endpoints with LicReservations, RService, a Jackson mapper, override settings
 * and the event manager, all injected through setters that Spring calls after construction. Every
 * setter uses required autowiring, so the application context fails to start if any of these beans
 * is missing.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.OverrideSettings;
import com.tellenix.glservice.EventManager;
import com.tellenix.glservice.interfaces.RService;
import com.tellenix.glservice.interfaces.LicReservations;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base request related functions
 *
 *
 */
public class ReservationEndpoint extends BaseEndpoint {

	protected LicReservations licReservations;
	protected RService rService;
	/**
	 * Declared here as well as in CoreEndpoint because this class extends BaseEndpoint directly
	 * rather than CoreEndpoint.
	 */
	protected ObjectMapper objectMapper;
	protected OverrideSettings override;
	protected EventManager eventManager;
	
	/**
	 * @param licReservations the licReservations to set
	 */
	@Autowired
	public void setLicReservations(LicReservations licReservations) {
		this.licReservations = licReservations;
	}
	/**
	 * @param rService the rService to set
	 */
	@Autowired
	public void setrService(RService rService) {
		this.rService = rService;
	}
	/**
	 * @param objectMapper the objectMapper to set
	 */
	@Autowired
	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}
	/**
	 * @param override the override to set
	 */
	@Autowired
	public void setOverride(OverrideSettings override) {
		this.override = override;
	}
	/**
	 * @param eventManager the eventManager to set
	 */
	@Autowired
	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}
	
	
}
