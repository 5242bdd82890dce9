/*
 * Fluent builder for GlsBackOfficeResponse: each setter returns the builder so calls chain, and
 * build() produces the finished response.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsBackOfficeResponseBuilder {

	GlsBackOfficeResponseBuilder setServerInstance(GlsServerInstance glsServerInstance);

	GlsBackOfficeResponseBuilder setUpdateTime(long currentTimeMillis);

	GlsBackOfficeResponseBuilder setResponse(byte[] array);
	
	GlsBackOfficeResponseBuilder setConfirmationNeeded(boolean b);
	
	GlsBackOfficeResponse build();

}
