package com.tellenix.glservice.interfaces.persistence;

/**
 * Server instance operations beyond the standard repository.
 */
public interface GlsServerInstanceRepositoryCustom {
	GlsServerInstance save(final GlsServerInstance entity);
}
