/*
 * Fluent builder for a usage, obtained from GlsUsageBuilderBean.newBuilder(): each with call sets
 * one field and returns the builder for chaining, and build() yields the GlsUsage.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.binary.Timestamp;

public interface GlsUsageBuilder {

	GlsUsageBuilder withConsumedTime(Timestamp consumedTime);
	GlsUsageBuilder withUpdatedTime(Timestamp updatedTime);
	GlsUsageBuilder withExpirationTime(Timestamp exirationTime);
	GlsUsageBuilder withUseCount(long useCount);
	GlsUsageBuilder withReservedCount(long reservedCount);
	GlsUsage build();

}
