/*
 * Runs the subclass's tick() on the TaggedScheduler and restarts it whenever a watched
 * configuration item changes. On each Spring context refresh, reschedule() schedules tick() under
 * scheduleTag, using getInterval() as the repeat and initialDelay for the first run. watchKey()
 * then registers a ConfigWatcher on configKey, and the watcher calls reschedule() again on every
 * change. The current ScheduledFuture is kept in an AtomicReference that reschedule() replaces and
 * getRemainingDelay() reads.
 */
package com.tellenix.glservice.scheduling;

import com.tellenix.glservice.interfaces.scheduling.TaggedScheduler;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.service.ConfigService;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.support.PeriodicTrigger;

/**
 * Base class for timers that watch a configuration key for reschedule requests
 */
public abstract class AbstractConfiguredTimer implements TimerStatus, ApplicationListener<ContextRefreshedEvent> {
    private static final FormatLogger LOG;
    private static final String warnFormat;

    static {
        // Format string for fmtWarn, which receives the watched key and the exception text.
        warnFormat = decode("", 98);
        LOG = FormatLogger.getLogger(AbstractConfiguredTimer.class);
    }

    @Autowired
    protected TaggedScheduler scheduler;

    private String configKey;
    private String scheduleTag;
    /**
     * Holds the scheduled task, or null when the timer is stopped.
     */
    private AtomicReference<ScheduledFuture<?>> future = new AtomicReference<>();
    final private int initialDelay;

    public AbstractConfiguredTimer(String configKey, String scheduleTag, int initialDelay) {
        this.configKey = configKey;
        this.scheduleTag = scheduleTag;
        this.initialDelay = initialDelay;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        restartWatch();
    }

    /**
     * Implement the actual Timer action
     */
    public abstract void tick();

    /**
     * Create a trigger for the current action.
     * @param repeatSeconds the repeat interval for the trigger
     * @return the newly created trigger
     */
    protected PeriodicTrigger createTrigger(int repeatSeconds) {
        // The first run waits initialDelay seconds; each later run starts repeatSeconds after the
        // previous tick completes.
        return new DelayedPeriodicTrigger(initialDelay, repeatSeconds);
    }

    protected void watchKey(final String keyToWatch) {
        try {
            ConfigWatcher watcher = new ConfigWatcher(this);
            // findItem may throw FlxException. It is logged rather than rethrown, so the timer
            // keeps its current schedule but won't react to changes of that key.
            ConfigService.findItem(keyToWatch).addListener(watcher);
        } catch (FlxException e) {
            LOG.fmtWarn(warnFormat, keyToWatch, ExceptionUtil.toString(e));
        }
    }

    /**
     * Called on the spring context refresh: schedules the timer and starts watching its configuration key.
     */
    private void restartWatch() {
        // reschedule runs before watchKey, so a failed watch registration still leaves the timer
        // scheduled.
        reschedule();
        watchKey(configKey);
    }

    public void reschedule() {
        // cancel(false) lets a running tick finish. If cancel returns false, this call changes
        // nothing and the old future stays in place.
        if (future.get() == null || future.get().cancel(false)) {
            future.set(null);
            // The scheduler's task for the tag is also cancelled, by tag, before a replacement is
            // added.
            scheduler.cancelTask(scheduleTag);
            final int interval = getInterval();
            // An interval of zero or less leaves future null, so the timer stays stopped and
            // getRemainingDelay returns -1.
            if (interval > 0) {
                future.set(
                        scheduler.scheduleWithTrigger(
                                this::tick,
                                scheduleTag,
                                createTrigger(interval)
                                )
                );
            }
        }
    }

    @Override
    public int getRemainingDelay() {
        // Seconds until the next run, truncated to int.
        return future.get() == null ? -1 : (int)future.get().getDelay(TimeUnit.SECONDS);
    }

    /**
     * Package-level access so ConfigWatcher can log which key triggered the reschedule.
     */
    static String getConfigKey(AbstractConfiguredTimer timer) {
        return timer.configKey;
    }

    static FormatLogger getLogger() {
        return LOG;
    }

    // Restores an XOR-encoded string constant.
    private static String decode(String packed, int key) {
        char[] chars = packed.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 25;
                    break;
                case 2:
                    mask = 92;
                    break;
                case 3:
                    mask = 71;
                    break;
                case 4:
                    mask = 39;
                    break;
                case 5:
                    mask = 30;
                    break;
                default:
                    mask = 105;
                    break;
            }
            // Each char is XORed with key ^ mask, with the mask cycling on index mod 7. For
            // example, key 98 at index 0 uses 98 ^ 10 = 104.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
