/*
 * Runs the periodic sync of LFS instances and single on-demand refreshes. Each tick asks
 * SyncServerInstanceSearch for jobs, takes one execution task per job from the injected provider,
 * gives it the asset list, priority flag and the shared rate limiter, and submits it to the
 * inherited scheduler. refreshInstance builds a task the same way but runs it on the caller's
 * thread. The constructor stores the object in a static field, and static accessors expose it, the
 * logger, its rate limiter and a shared validator and listener to other classes in the package,
 * such as the sync config source.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.exceptions.ServiceException;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.glservice.interfaces.sync.SyncController;
import com.tellenix.glservice.interfaces.sync.SyncStatisticsUpdate;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.scheduling.AbstractConfiguredTimer;
import com.tellenix.lm.bs.service.ConfigService;
import com.google.common.util.concurrent.RateLimiter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.inject.Provider;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Controlling class of the synchronizer tasks
 * 
 */
public class SyncTimerTask extends AbstractConfiguredTimer implements SyncController {

    private static final String[] STRINGS;

    // Unpacks the string table used by this class
    static {
        // Fills a nine-entry table from packed text, where the character after each chunk gives
        // the length of the next chunk; once the first packed text is used up, reading moves once
        // to a second one with its own first chunk length and seed.
        String[] decoded = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\f';
        int position = -1;
        int seed = 114;
        boolean lastPart = false;
        while (true) {
            position++;
            // Stops as soon as the next chunk would run past the end of the current packed text.
            if (position + chunkLength > packedLength) break;
            decoded[count++] = decode(packed.substring(position, position + chunkLength), seed);
            // Moves past the chunk just read; the character found there is the next length, and
            // the position++ at the top of the loop skips over it.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
            } else if (!lastPart) {
                packed = "";
                packedLength = "".length();
                chunkLength = '\u0012';
                position = -1;
                seed = 32;
                lastPart = true;
            } else {
                break;
            }
        }
        STRINGS = decoded;
    }
    
    private static final FormatLogger logger = FormatLogger.getLogger(SyncTimerTask.class);
    
    private static final String sourceName = STRINGS[0];

    /**
     * Handed to the superclass constructor as the default interval.
     */
    private static final int defaultInterval = 60;
    
    /**
     * Null until a SyncTimerTask is constructed; if more than one is built, the last one is the
     * one getInstance returns.
     */
    private static SyncTimerTask instance = null;

    @Autowired
    private ServerConfiguration configuration;
    
    @Autowired
    private SyncServerInstanceSearch syncInstance;
    
    @Autowired
    private SyncStatisticsUpdate syncStats;
    
    @Autowired
    private Provider<SyncExecutionTaskInterface> syncExecTask;

    /**
     * A rate limiter shared by the sync tasks.
     */
    private final RateLimiter rateLimiter = RateLimiter.create(20.0);

    /**
     * Runs once after field injection, adding two more keys to those the superclass watches.
     */
    @PostConstruct
    protected void additionalKeysToWatch() {
        watchKey(STRINGS[7]);
        watchKey(STRINGS[5]);
    }

    /**
     * Creates the timer task and registers it as the shared instance
     */
    public SyncTimerTask() {
        super(STRINGS[2], STRINGS[3], defaultInterval);
        // Registers this object as the static instance while the constructor is still running.
        instance = this;
    }
        
    /**
     * Retrieves the sync repeat interval from configuration
     * @return sync repeat interval, or -1 if no LFS URL is configured
     */
    public int getInterval() {        
        int interval = -1;
        String url = configuration.getLfsUrl();
        if (url != null) {
            // An LFS URL is configured, so return the configured sync interval
            interval = configuration.getSyncRepeatInterval();
        }
        return interval;
    }
    
    /**
     * Starts valid LFS instances synchronizing.
     */
    @Override
    public void tick() {
        // All normal-priority jobs are submitted before any high-priority ones; each inner list is
        // one job, and its first element names the submitted task.
        PriorityInstances priorityInstances = syncInstance.findSyncJobs();          
        for (List<String> sync : priorityInstances.getNormalPriorityInstances()) {
            scheduleSync(sync, false);
        }
        for (List<String> sync : priorityInstances.getHighPriorityInstances()) {
            scheduleSync(sync, true);
        }
    }
    
    /**
     * Starts the sync of a given instance.  
     * @param priorityFlag Is the sync issued in high priority?
     */
    private void scheduleSync(List<String> asset, boolean priorityFlag) {
        // A task is taken from the provider for every job instead of one being reused.
        SyncExecutionTaskInterface task = syncExecTask.get();
        task.execute(asset, priorityFlag);
        task.setRateLimiter(rateLimiter);
        // asset.get(0) needs a non-empty list; an empty job list would throw
        // IndexOutOfBoundsException here before anything is submitted.
        scheduler.submitTask(task, STRINGS[8] + asset.get(0) + "");
    }
    
    /**
     * Starts the sync of a single instance right away.
     * @param instanceID id of the instance to synchronize
     * @return the sync statistics
     */
    public SyncStatisticsUpdate refreshInstance(String instanceID) {
        // Without an LFS URL nothing runs and only a log message is written, yet the statistics
        // object is still returned.
        if (configuration.getLfsUrl() != null) {
            SyncExecutionTaskInterface task = syncExecTask.get();
            task.execute(Collections.singletonList(instanceID), false);
            task.setRateLimiter(rateLimiter);
            //Force sync for currently unsynchronized assets only in this call
            if (!syncStats.isSyncing(instanceID)) {
                // Runs on the calling thread, not through the scheduler, and only when syncStats
                // shows this instance is not already syncing.
                task.run();
            }
        } else {
            logger.info(STRINGS[1]);
        }
        return syncStats;
    }

    // Parse first parameter as integer, validate that it is positive, and return the integer.
    private static Optional<Integer> parseFirstInt(List<Object> args)
            throws ServiceException {
        // An empty list, or a first element that is neither a String nor an Integer, gives
        // Optional.empty rather than an error.
        if (!args.isEmpty()) {
            Object first = args.get(0);
            if (first instanceof String) {
                Integer num;
                try {
                    // For example "5" parses to 5 and returns Optional.of(5), "abc" throws
                    // ServiceException carrying the raw text, and "0" parses but is then rejected
                    // by validatePositive.
                    num = Integer.parseInt((String) first);
                } catch (NumberFormatException nfe) {
                    throw new ServiceException(STRINGS[6], new Object[]{first});
                }
                return validatePositive(num, args);
            } else if (first instanceof Integer) {
                return validatePositive((Integer) first, args);
            }
        }
        return Optional.empty();
    }

    private static Optional<Integer> validatePositive(Integer num, List<Object> args)
            throws ServiceException {
        // Any value below 1, such as 0 or -3, throws ServiceException carrying the value.
        if (num < 1) {
            throw new ServiceException(STRINGS[4], new Object[]{num});
        }
        return Optional.of(num);
    }

    /**
     * Static and shared by every instance; the sync config source attaches this validator and the
     * listener below to one unsigned item.
     */
    private static final ConfigService.Validator<GlsProvider> validator = new SyncTimerValidator();

    private static final ConfigService.Listener<GlsProvider> listener = new SyncRateListener();

    /**
     * Raw-typed entry point that lets other classes in the package reuse parseFirstInt.
     */
    static Optional parseFirstValue(List list) throws ServiceException {
        return parseFirstInt(list);
    }

    static SyncTimerTask getInstance() {
        return instance;
    }

    static FormatLogger getLogger() {
        return logger;
    }

    /**
     * Static accessor for the given task's private rate limiter.
     */
    static RateLimiter getRateLimiter(SyncTimerTask task) {
        return task.rateLimiter;
    }

    static ConfigService.Listener getListener() {
        return listener;
    }

    static ConfigService.Validator getValidator() {
        return validator;
    }

    /**
     * XORs each character with the seed combined with one of seven masks chosen by index modulo 7,
     * then interns the result.
     */
    private static String decode(String chunk, int seed) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 89;
                    break;
                case 4:
                    mask = 118;
                    break;
                case 5:
                    mask = 109;
                    break;
                default:
                    mask = 91;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (seed ^ mask));
        }
        return new String(chars).intern();
    }
}
