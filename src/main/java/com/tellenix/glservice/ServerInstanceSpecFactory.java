/*
 * Declares a factory that builds a server-instance Specification from a full name string.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsServerInstanceEntity;

import org.springframework.data.jpa.domain.Specification;

interface ServerInstanceSpecFactory
{
	Specification<GlsServerInstanceEntity> byName(String fullName);
}
