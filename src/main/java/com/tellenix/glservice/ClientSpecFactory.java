/*
 * Declares a factory that builds a client-entity Specification from a full name string.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsClientEntity;

import org.springframework.data.jpa.domain.Specification;

interface ClientSpecFactory
{
	Specification<GlsClientEntity> byName(String fullName);
}
