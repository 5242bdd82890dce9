/*
 * Stored back-office response holding raw response bytes for a server instance and host id, with
 * an update time and a confirmation flag.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.binary.Timestamp;

public interface GlsBackOfficeResponse {

	GlsServerInstance getInstance();

	GlsHostid getHostid();

	Timestamp getUpdateTime();

	void setUpdateTime(long currentTimeMillis);

	byte[] getResponse();

	void setResponse(byte[] array);
	
	boolean isConfirmationNeeded();

	void setConfirmationNeeded(boolean b);

	Long getId();

}
