package com.tellenix.glservice.interfaces.persistence;

/**
 * Supplies builders for new reservation usages.
 */
public interface GlsReservationUsageBuilderBean {

	public GlsReservationUsageBuilder newBuilder();
}
