/*
 * Supplies JPA specifications that select client entities by a host identifier string.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsClientEntity;

import org.springframework.data.jpa.domain.Specification;

interface GlsClientSpecificationSource {
    Specification<GlsClientEntity> byHostId(final String hostId);
}
