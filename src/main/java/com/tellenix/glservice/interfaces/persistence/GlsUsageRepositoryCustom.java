/*
 * Extra repository operations for usages: saving, which returns a GlsUsage, deleting, and
 * detaching one usage or a list of them.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.List;

public interface GlsUsageRepositoryCustom {
	GlsUsage save(final GlsUsage usage);
	void delete(final GlsUsage usage);
	void detachUsage(final GlsUsage usage);
	void detachUsages(final List<? extends GlsUsage> result);
}
