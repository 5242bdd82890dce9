/*
 * Holds the Jackson mapper, override settings and JPA entity manager for subclass endpoints;
 * Spring fills each protected field by calling its setter after constructing the bean, so the
 * fields are still null inside a constructor.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.OverrideSettings;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Core endpoints base functionality
 * autowires OverrideSettings, ObjectMapper, EntityManger
 *
 */
public class CoreEndpoint extends BaseEndpoint {

    /**
     * These setters use default required autowiring, so the application fails to start if no
     * matching bean exists, rather than leaving a field null.
     */
    protected ObjectMapper objectMapper;
    protected OverrideSettings override;
    protected EntityManager entityManager;

    /**
     * Setter for autowiring
     * @param objectMapper the objectMapper to set
     */
    @Autowired
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Setter for autowiring
     * @param override the override to set
     */
    @Autowired
    public void setOverride(OverrideSettings override) {
        this.override = override;
    }
    /**
     * Sets the entitymanager for manipulating database objects
     * @param entityManager the entityManager to set
     */
    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }



}
