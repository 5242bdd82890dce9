package com.tellenix.glservice.endpoints.api.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.ValueLookup;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Basic entity API support.
 */
public class EntityApiBase extends ApiBase {
	/** override provider ** @see EntityApiBase#setOverride */
	protected ValueLookup override;
	/** entity manager ** @see EntityApiBase#setEntityManager */
	protected EntityManager entityManager;
	/** object mapper ** @see EntityApiBase#setObjectMapper */
	protected ObjectMapper objectMapper;
	
	/**
	 * Injected properties.
	 * @param objectMapper object mapper
	 */
	@Autowired
	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	/**
	 * Injected properties.
	 * @param override override provider
	 */
	@Autowired
	public void setOverride(ValueLookup override) {
		this.override = override;
	}
	
	/**
	 * Property.
	 * @param entityManager entity manager
	 */
	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
}
