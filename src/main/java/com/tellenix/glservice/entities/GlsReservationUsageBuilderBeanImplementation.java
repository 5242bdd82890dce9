/*
 * Supplies builders that copy values gathered by the shared builder base into a new
 * GlsReservationUsageEntity, so callers get a GlsReservationUsage without naming the entity class.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsReservationUsage;
import com.tellenix.glservice.interfaces.persistence.GlsReservationUsageBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsReservationUsageBuilderBase;
import com.tellenix.glservice.interfaces.persistence.GlsReservationUsageBuilderBean;

public class GlsReservationUsageBuilderBeanImplementation implements GlsReservationUsageBuilderBean {

    public GlsReservationUsageBuilderBeanImplementation() {
    }
    
	@Override
	public GlsReservationUsageBuilder newBuilder() {
		// Each call yields a separate builder, so values set on one never leak into another.
		return new GlsReservationUsageBuilderImplementation();
	}

    /**
     * Declares no fields; the four values copied in build are inherited from
     * GlsReservationUsageBuilderBase.
     */
    private static class GlsReservationUsageBuilderImplementation extends GlsReservationUsageBuilderBase {

		@Override
		public GlsReservationUsage build() {
			// A new entity is made on every call, so repeated builds from one builder give
			// independent objects.
			GlsReservationUsageEntity entity = new GlsReservationUsageEntity();
		    entity.setHostid(hostid);
		    entity.setReservedCount(reservedCount);
		    entity.setFeatureName(featureName);
		    entity.setReservationVersion(reservationVersion);
		    return entity;
		}
    	
    }

}
