/*
 * Projection of the client fields used for deletion: id, requesting host id, update and expiry
 * times, and correlation id.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsClientDeleteSubset {

	public Long getId();

	public GlsHostid getRequestHostid();

	public long getUpdateTime();

	public long getExpires();

	public String getCorrelationId();

}
