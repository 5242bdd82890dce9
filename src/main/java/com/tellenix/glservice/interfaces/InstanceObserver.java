/*
 * Callbacks for a GlsServerInstance's lifecycle, covering start, stop, refresh, removal and update
 * with an int slice count, plus a query that returns ClientActivity.ClientActivityCounts for that
 * instance.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

public interface InstanceObserver {

    public void onInstanceStart(GlsServerInstance inst);

    public void onInstanceStop(GlsServerInstance inst);

    public void onInstanceRefresh(GlsServerInstance inst);

    public void onInstanceRemoved(GlsServerInstance inst);

    public void onInstanceUpdate(GlsServerInstance inst, int slices);

    public ClientActivity.ClientActivityCounts getActivityCounts(GlsServerInstance inst);
}
