package com.tellenix.glservice.interfaces.persistence;

/**
 * Creates usages, either new through builder() or from an existing usage through copyUsage.
 */
public interface GlsUsageBuilderBean {

	public GlsUsageBuilder builder();

	public GlsUsage copyUsage(GlsUsage usage);
}
