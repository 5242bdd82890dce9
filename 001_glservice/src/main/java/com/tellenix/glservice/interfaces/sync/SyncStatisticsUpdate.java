package com.tellenix.glservice.interfaces.sync;

import java.util.List;

public interface SyncStatisticsUpdate {
    void recordBatch(List<String> items, boolean useIds);
    void recordStatistic(String id, boolean isMetered);
    void markUpdated(String id);
    boolean isTracked(String id);
    boolean hasPendingUpdates();
    boolean isSynchronizing();
    boolean needsRefresh();
}
