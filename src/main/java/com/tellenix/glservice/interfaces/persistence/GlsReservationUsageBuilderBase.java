package com.tellenix.glservice.interfaces.persistence;

/**
 * Base of the reservation usage builders: holds the values given to the
 * {@link GlsReservationUsageBuilder} methods; the subclass builds the usage from them.
 */
public abstract class GlsReservationUsageBuilderBase implements GlsReservationUsageBuilder {

	protected GlsHostid hostid;

	protected String featureName;

	protected String reservationVersion;

	protected long reservedCount;

	@Override
	public GlsReservationUsageBuilder withHostid(GlsHostid hostid) {
		this.hostid = hostid;
		return this;
	}

	@Override
	public GlsReservationUsageBuilder withFeatureName(String featureName) {
		this.featureName = featureName;
		return this;
	}

	@Override
	public GlsReservationUsageBuilder withReservationVersion(String reservationVersion) {
		this.reservationVersion = reservationVersion;
		return this;
	}

	@Override
	public GlsReservationUsageBuilder withReservedCount(long reservedCount) {
		this.reservedCount = reservedCount;
		return this;
	}
}
