/*
 * Supplies usage builders and converts any GlsUsage into a GlsUsageEntity. toEntity copies each
 * field, turning the three timestamp wrappers into epoch milliseconds, and the nested builder
 * fills a new entity from the values collected in AbstractGlsUsageBuilder.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.AbstractGlsUsageBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUsageBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsUsageBuilderBean;

public class GlsUsageBuilderBeanImplementation implements GlsUsageBuilderBean {

	@Override
	public GlsUsageBuilder newBuilder() {
		return new GlsUsageBuilderImplementation();
	}

	@Override
	public GlsUsage toEntity(GlsUsage u) {
		GlsUsageEntity u1 = new GlsUsageEntity();
		// A missing consumed time is stamped with the current clock, while missing expiration and
		// updated times below become 0.
		u1.setConsumedTime(u.getConsumedTime() == null ? System.currentTimeMillis() : u.getConsumedTime().getMilliseconds());
		u1.setExpirationTime(u.getExpirationTime() == null ? 0L : u.getExpirationTime().getMilliseconds());
		u1.setUpdatedTime(u.getUpdatedTime() == null ? 0L : u.getUpdatedTime().getMilliseconds());
		u1.setUseCount(u.getUseCount());
		u1.setReservedCount(u.getReservedCount());
		u1.setClient(u.getClient());
		u1.setFeature(u.getFeature());
		u1.setTenantId(u.getTenantId());
		return u1;
	}

	private static class GlsUsageBuilderImplementation extends AbstractGlsUsageBuilder {

		@Override
		public GlsUsage build() {
			// Only the three timestamps and the two counts gathered by the builder are copied onto
			// the new entity.
			GlsUsageEntity u= new GlsUsageEntity();
				
			u.setConsumedTime(consumedTime);
			u.setExpirationTime(expirationTime);
			u.setUpdatedTime(updatedTime);
			u.setUseCount(useCount);
			u.setReservedCount(reservedCount);
			
			return u;
		}

	}

}
