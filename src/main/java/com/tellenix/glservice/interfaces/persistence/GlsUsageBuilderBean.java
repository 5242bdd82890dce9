package com.tellenix.glservice.interfaces.persistence;

/**
 * Creates usages, either new through newBuilder() or from an existing usage through toEntity.
 */
public interface GlsUsageBuilderBean {

	public GlsUsageBuilder newBuilder();

	public GlsUsage toEntity(GlsUsage usage);
}
