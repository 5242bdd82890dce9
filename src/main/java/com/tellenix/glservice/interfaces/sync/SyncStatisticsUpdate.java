/*
 * Declares tracking of sync sessions by id: marking one or many, unmarking, and asking whether any
 * sessions, active sessions or high-priority sessions exist.
 */
package com.tellenix.glservice.interfaces.sync;

import java.util.List;

public interface SyncStatisticsUpdate {
    void markSessions(List<String> items, boolean useIds);
    void markSession(String id, boolean isMetered);
    void unmarkSession(String id);
    boolean isSyncing(String id);
    boolean hasActiveSessions();
    boolean hasHighPrioritySessions();
    boolean hasAnySessions();
}
