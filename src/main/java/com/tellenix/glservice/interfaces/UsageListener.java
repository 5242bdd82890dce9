/*
 * Single callback that reports, for one GlsClient, the GlsUsage records added and those updated,
 * kept in separate lists.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;

import java.util.List;

public interface UsageListener {

    public void recordUsage(GlsClient client, List<GlsUsage> added, List<GlsUsage> updated);
}
