package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.List;
import java.util.Objects;

/**
 * <p>Tracks a sync session with a single server instance together with its sync chunk lists.
 */
public class SyncSession {

    private GlsServerInstance serverInstance;
    private boolean activeSession = false;
    private List<List<Long>> syncChunks;

    /**
     * Constructor
     * @param instance
     * @param isActiveSession
     * @param syncChunkList
     */
    public SyncSession(GlsServerInstance instance, boolean isActiveSession, List<List<Long>> syncChunkList) {
        serverInstance = instance;
        activeSession = isActiveSession;
        syncChunks = syncChunkList;
    }

    public List<List<Long>> getSyncChunks() {
        return syncChunks;
    }

    public void setSyncChunks(List<List<Long>> syncChunkList) {
        syncChunks = syncChunkList;
    }

    public void setServerInstance(GlsServerInstance instance) {
        serverInstance = instance;
    }

    public GlsServerInstance getServerInstance() {
        return serverInstance;
    }

    /**
     * Sessions are equal when their server instance ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SyncSession that = (SyncSession) o;
        return Objects.equals(getServerInstance().getServerInstanceId(), that.getServerInstance().getServerInstanceId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getServerInstance().getServerInstanceId());
    }

    /**
     * @return whether the session is active
     */
    public boolean isActiveSession() {
        return activeSession;
    }

    /**
     * <p>
     *
     * @param activeSession indicate whether session is active with target
     */
    public void setActiveSession(boolean activeSession) {
        this.activeSession = activeSession;
    }

    /**
     *
     * @return Syncsession info as string
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append(label)
                .append(Objects.toString(activeSession)).toString() 
                + ""
                + LogHelpers.logInstance(serverInstance) 
                + "";
    }

    private static final String label =
     "";
}
