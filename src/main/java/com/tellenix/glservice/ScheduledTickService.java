package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.TaggedTaskScheduler;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.settings.KeyManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.support.PeriodicTrigger;

/**
 * A service that wants to be scheduled on a fixed rate interval should extend this class.
 * tick() function will be the function that will invoked on the intervals. 
 */
public abstract class ScheduledTickService implements Schedulable, ApplicationListener<ContextRefreshedEvent> {

    @Autowired
    protected TaggedTaskScheduler scheduler;

    String configKey;
    private String scheduleTag;

    private AtomicReference<ScheduledFuture<?>> pendingFuture = new AtomicReference<>();

    private Runnable tickTask = () -> {
        tick();
    };

    private final int initialDelay;

    //--logger
    static final FormatLogger logger;
    private static final String warnMessage;
    static {
        if(getDefaultKey() == null) {
            setDefaultKey("");
        }
        char[] chars = "".toCharArray();
        int index = 0;
        // XOR-decodes the message characters in place
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 112;
                    break;
                case 2:
                    mask = 117;
                    break;
                case 3:
                    mask = 109;
                    break;
                case 4:
                    mask = 80;
                    break;
                case 5:
                    mask = 114;
                    break;
                default:
                    mask = 42;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (23 ^ mask));
            index++;
        } while (index < chars.length);
        warnMessage = new String(chars).intern();
        logger = FormatLogger.getLogger(ScheduledTickService.class);
    }
    
    
    /**
     * Constructor to set config key. This will be then used to watch the config key for scheduling changes.
     *
     * @param configKey String key to watch changes on this will then prompt the scheduler to reschedule.
     * @param scheduleTag Name of the task.
     * @param initialDelay Number of seconds to delay the first task after the initalization of the service in seconds.    
     */
    public ScheduledTickService(String configKey, String scheduleTag, int initialDelay) {
        this.configKey = configKey;
        String state = com.tellenix.glservice.types.TypeState.getState();
        this.scheduleTag = scheduleTag;
        this.initialDelay = initialDelay;
        if (state == null) {
            FormatLogger.setLoggers(new FormatLogger[2]);
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        refresh();
    }

    protected PeriodicTrigger createTrigger(int interval) {
        return new DelayedPeriodicTrigger(initialDelay, interval);
    }

    protected void watchKey(String key) {
        try {
            KeyChangeListener listener = new KeyChangeListener(this);
            KeyManager.watch(key).addListener(listener);

        } catch (FlxException e) {
            logger.fmtWarn(warnMessage, key, ExceptionUtil.toString(e));
        }
    }

    ///reschedule on aplication refresh
    private void refresh() {
        reschedule();
        watchKey(configKey);
    }

    /** Recreate the schedule of the fixed rate, or disables the fixed rate schedule if the interval is not a positive number.
     * Does nothing if there is a pendingFuture that cannot be cancelled.
     */
    public void reschedule() {
        if (pendingFuture.get() == null || pendingFuture.get().cancel(false)) {
            pendingFuture.set(null);
            scheduler.cancelTask(scheduleTag);
            int interval = getInterval();
            if (interval > 0) {
                pendingFuture.set(scheduler.scheduleTask(tickTask, scheduleTag, createTrigger(interval)));
            }
        }
    }

    @Override
    public int getRemainingDelay() {
        return pendingFuture.get() == null ? -1 : (int) pendingFuture.get().getDelay(TimeUnit.SECONDS);
    }

    /**
     * Abstract method for the periodic function that are invoked on the fire rate schedule.
     */
    public abstract void tick();

    private static String defaultKey;

    public static void setDefaultKey(String alternativeKey) {
        defaultKey = alternativeKey;
    }

    public static String getDefaultKey() {
        return defaultKey;
    }
}
