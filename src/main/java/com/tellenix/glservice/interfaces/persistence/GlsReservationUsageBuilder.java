package com.tellenix.glservice.interfaces.persistence;

/**
 * Chained builder of a reservation usage: the host id it is reserved for, the feature name, the
 * reservation's version and the reserved count.
 */
public interface GlsReservationUsageBuilder {

	GlsReservationUsageBuilder withHostid(GlsHostid hostid);

	GlsReservationUsageBuilder withFeatureName(String featureName);

	GlsReservationUsageBuilder withReservationVersion(String reservationVersion);

	GlsReservationUsageBuilder withReservedCount(long reservedCount);

	GlsReservationUsage build();
}
