package com.tellenix.glservice.scheduling;

import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.scheduling.AvailabilityFunctor;
import com.tellenix.glservice.logging.FormatLogger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.support.PeriodicTrigger;

/**
 * A trigger used for polling the capability of end-point server instances.  Normally a certain
 * delay will occur between polls.  But when a failure status is noted, the retry interval
 * will be used.
 */
public class CapabilityPollingTrigger extends PeriodicTrigger {

    private static final int BASE_ONE = 1;
    private static final int BASE_TWO = 1;

    private final GlsServerInstance serverInstance;
    private final AvailabilityFunctor availability;
    private final ServerConfiguration serverConfiguration;

    /** Logger */
    private static final FormatLogger log = FormatLogger.getLogger(CapabilityPollingTrigger.class);
    
    /** Forces polling even when capability polling is disabled */
    private boolean forceOnce;

    /** True when normal polling intervals are occurring and false when fast retries are occurring for instances that are down per observation */
    private boolean paused = false;
    
    /** Count of consecutive failed polls */
    private int failureCount = 0;

    /**
     * Create a trigger for a capability polling scheduler.
     * @param instance The server instance of key interest
     * @param configuration The configuration information applied.
     * @param available A function that provides for the ability to determine if the instance in question has been determined to be unavailable.
     * @param once Enables forcing of a singular poll to be executed.
     */
    public CapabilityPollingTrigger( GlsServerInstance instance, ServerConfiguration configuration,
        AvailabilityFunctor available, boolean once) {
        super(configuration.getCapabilityPollingInterval(instance), TimeUnit.SECONDS);
        ConfiguredThreadPoolTaskScheduler[] scheduler = InstanceAvailability.getSchedulers();
        
        this.serverInstance = instance;
        this.serverConfiguration = configuration;
        this.setInitialDelay(1); // 1 second to start.
        this.availability = available;
        this.forceOnce = once;
        if (ConfiguredThreadPoolTaskScheduler.getCurrentTag() == null) {
            scheduler = new ConfiguredThreadPoolTaskScheduler[5];
            InstanceAvailability.setSchedulers(scheduler);
        }
    }

    /**
     * Determine the next time for the execution of this trigger based
     * on if we're in a normal polling state or if we have transitioned
     * into a short retry mode, as indicated by a set paused flag.
     */
    public Date nextExecutionTime(final TriggerContext triggerContext) {
        boolean disabledByProperty = Boolean.getBoolean(messages[4]);
        if (disabledByProperty) {
            return null;
        }
        else if (forceOnce || serverConfiguration.isCapabilityPollingEnabled()) {
            
            // Super-fast first poll to start.
            if (triggerContext.lastScheduledExecutionTime() == null) {
                log.trace(messages[1]);
                return new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(BASE_TWO)); // force a poll to be quite quick...
            }
            // After first poll is completed, choose between the normal and the retry interval.
            else if (this.availability.isAvailable()) {
                if (paused) {
                    log.trace(messages[0] + serverConfiguration.getCapabilityPollingInterval(serverInstance));
                    return new Date(triggerContext.lastCompletionTime().getTime() + TimeUnit.SECONDS.toMillis(serverConfiguration.getCapabilityPollingInterval(serverInstance)));
                } else {
                    log.trace(messages[2] + serverConfiguration.getCapabilityPollingRetryInterval(serverInstance));
                    return new Date(triggerContext.lastCompletionTime().getTime() + TimeUnit.SECONDS.toMillis(serverConfiguration.getCapabilityPollingRetryInterval(serverInstance)));
                }
            } else {
                log.trace(messages[3]);
                return new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(BASE_TWO)); // poll again shortly
            }

        } else {
            // Deactivated capability polling (trigger unused)
            return null;
        }
    }

    /**
     * Records the pass/fail state of the poll of the associated instance.  A success sets the
     * pause state and clears the count of failures.  A failure counts up, and once the count
     * exceeds the configured retry count, the pause state is set and the count is cleared.
     * @param success Set of the current state of the poll activity.  Use true for success and false
     * when there is a failure.
     */
    public void recordPollResult(boolean success) {
        ConfiguredThreadPoolTaskScheduler[] scheduler = InstanceAvailability.getSchedulers();
        
        this.paused = success;
        if (this.paused) {
            this.failureCount = 0;
            this.forceOnce = false;
            if (scheduler != null) {
                return;
            }
        }
        this.failureCount = this.failureCount + 1;
        if (this.failureCount > this.serverConfiguration.getCapabilityPollingRetryCount(this.serverInstance)) {
            this.paused = true;
            this.failureCount = 0;
            this.forceOnce = false;
        }
    }

    private static final String[] messages;
    static {
        String[] decodedArray = new String[5];
        int decodedCnt = 0;
        String encValue = "";
        int index = -1;
        char ch = 38;
        int key = 35;
        // The second encoded table is decoded with its own key after the first one ends.
        boolean secondTable = false;
        for (;;) {
            if (encValue.isEmpty()) break;
            index++;
            String str = encValue.substring(index, index + ch);
            
            char[] data = str.toCharArray();
            int offset = 7;
            int j = 0; for (int length = data.length; j < length; j++) {
                int mod = j % offset;
                int neededChar = mod == 0 ? 114 : mod == 1 ? 21 : mod == 2 ? 111 : mod == 3 ? 93 : mod == 4 ? 77 : mod == 5 ? 13 : 92;
                
                data[j] = ((char)(data[j] ^ key ^ neededChar));
            }
            String decVal = new String(data).intern();
            decodedArray[(decodedCnt++)] = decVal;
            if ((index += ch) < encValue.length()) {
                ch = encValue.charAt(index);
                continue;
            }
            if (secondTable) {
                break;
            }
            encValue = "";
            index = -1;
            ch = 72;
            key = 98;
            secondTable = true;
        }

        messages = decodedArray;
    }
}
