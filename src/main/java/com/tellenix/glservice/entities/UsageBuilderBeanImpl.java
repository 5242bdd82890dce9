/*
 * Provides usage entities in two ways: through an empty builder, or as a new GlsUsageEntity filled
 * from an existing GlsUsage.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUsageBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsUsageBuilderBean;

public class UsageBuilderBeanImpl implements GlsUsageBuilderBean {

	@Override
	public GlsUsageBuilder createBuilder() {
		return new UsageBuilderImpl();
	}

	@Override
	public GlsUsage createUsage(GlsUsage newUsage) {
		// newUsage must be non-null, since every field is read from it. Missing times are filled
		// in: no consumed time means the current clock, and a missing expiration or update time
		// becomes 0.
		GlsUsageEntity usage = new GlsUsageEntity();

		//Pass values
		usage.setConsumedTime( newUsage.getConsumedTime() == null ?
				System.currentTimeMillis() :
				newUsage.getConsumedTime().getMilliseconds());
		usage.setExpirationTime( newUsage.getExpirationTime() == null ?
				0 :
				newUsage.getExpirationTime().getMilliseconds());
		usage.setUpdatedTime( newUsage.getUpdatedTime() == null ?
				0 :
				newUsage.getUpdatedTime().getMilliseconds());

		//Pass others
		usage.setUseCount( newUsage.getUseCount());
		usage.setReservedCount( newUsage.getReservedCount());
		// Unlike UsageBuilderImpl, this path also carries client, feature and tenant id across.
		usage.setClient( newUsage.getClient());
		usage.setFeature( newUsage.getFeature());
		usage.setTenantId( newUsage.getTenantId());
		usage.setReservationGroupName( newUsage.getReservationGroupName());

		return usage;
	}
}
