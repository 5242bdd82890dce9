/*
 * Creates UsageKindSpec filters that match usage entities by kind; each call returns a new spec
 * that refers back to this factory.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.persistence.GlsUsage.UsageKind;

import org.springframework.data.jpa.domain.Specification;

class UsageKindSpecFactory
{
	public UsageKindSpecFactory()
	{
		// Do nothing
	}

	public Specification<GlsUsageEntity> forKind(final UsageKind kind)
	{
		return new UsageKindSpec(this, kind);
	}
}
