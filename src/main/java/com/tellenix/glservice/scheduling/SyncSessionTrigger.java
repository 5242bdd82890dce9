package com.tellenix.glservice.scheduling;

import com.tellenix.glservice.interfaces.configuration.SyncConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;

/**
 * The trigger of the sync sessions of a locally deployed server instance with the back office.
 * Sessions repeat at the configured sync interval; after a failed session the next one comes
 * after the retry interval, until the configured number of retries is used up. A trigger made
 * because something changed starts its first session right away, otherwise the first session
 * waits one sync interval. No session is started while sync is disabled.
 */
public class SyncSessionTrigger implements Trigger {

    private final GlsServerInstance serverInstance;
    private final SyncConfiguration configuration;
    private final boolean changeTriggered;

    /** Count of consecutive failed sessions */
    private int failureCount = 0;

    /**
     * Create a trigger for the sync sessions of an instance.
     * @param instance the server instance that syncs
     * @param configuration the sync settings
     * @param changeTriggered true to start the first session right away
     */
    public SyncSessionTrigger(GlsServerInstance instance, SyncConfiguration configuration, boolean changeTriggered) {
        this.serverInstance = instance;
        this.configuration = configuration;
        this.changeTriggered = changeTriggered;
    }

    @Override
    public Date nextExecutionTime(TriggerContext triggerContext) {
        if (!configuration.isSyncEnabled(serverInstance)) {
            return null;
        }
        Date last = triggerContext.lastCompletionTime();
        if (last == null) {
            return new Date(System.currentTimeMillis()
                    + (changeTriggered ? 0L : TimeUnit.SECONDS.toMillis(configuration.getSyncRepeatInterval())));
        }
        int seconds = failureCount > 0 && failureCount <= configuration.getSyncRetryCount()
                ? configuration.getSyncRetryInterval() : configuration.getSyncRepeatInterval();
        return new Date(last.getTime() + TimeUnit.SECONDS.toMillis(seconds));
    }

    /**
     * Records the outcome of a session: a success clears the count of failures, a failure
     * counts up.
     * @param success true if the session succeeded
     */
    public void recordResult(boolean success) {
        failureCount = success ? 0 : failureCount + 1;
    }
}
