/*
 * Minimal projection that carries only a client's id and update time.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsClientIdAndUpdateTime {
	public Long getId();

	public long getUpdateTime();
}
