/*
 * Turns the times, counts and reservation group name held by GlsUsageBuilderBase into a new
 * GlsUsageEntity; client, feature and tenant id are not set here.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUsageBuilderBase;

class UsageBuilderImpl extends GlsUsageBuilderBase {

	@Override
	public GlsUsage build() {
		GlsUsageEntity usage = new GlsUsageEntity();
		usage.setConsumedTime( consumedTime);
		usage.setExpirationTime( expirationTime);
		usage.setUpdatedTime( updatedTime);
		usage.setUseCount( useCount);
		usage.setReservedCount( reservedCount);
		usage.setReservationGroupName( reservationGroupName);
		return usage;
	}
}
