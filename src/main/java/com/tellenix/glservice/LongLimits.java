/*
 * Named long bounds; MAX_VALUE marks an uncapped overdraft in FeatureBuilderImpl.
 */
package com.tellenix.glservice;

/**
 * Limits for long values.
 */
public interface LongLimits {
	long ZERO = 0L;
	long MAX_VALUE = Long.MAX_VALUE;
}
