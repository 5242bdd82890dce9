package com.tellenix.glservice.scheduling;

import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.scheduling.TaggedScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Thread pool task scheduler configured with hyper-threading and sync. jobs.
 */
public class ConfiguredThreadPoolTaskScheduler extends ThreadPoolTaskScheduler implements TaggedScheduler {

    /** Generated serial version UID */
    private static final long serialVersionUID = 1096426368516193837L;

    /** Base pool size */
    private static final int basePoolSize = 10;

    /** Maintained map of scheduled task associated with a tag. */
    private final Map<String, ScheduledFuture<?>> tasksByTag = new HashMap<>();

    /** True once this is initialized. */
    private boolean initialized = false;

    /** Server configuration. */
    @Autowired
    private ServerConfiguration configuration;
    private static String currentTag;

    /**
     * Create a thread factory that prefixes the names of its threads.
     * @return Thread factory.
     */
    private static ThreadFactory createThreadFactory() {
        final ThreadFactory delegateFactory = Executors.defaultThreadFactory();
        return new ConfiguredThreadPoolTaskScheduler$1(delegateFactory);
    }

    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        if (!initialized) {
            initialized = true;
            // Check if we have HT
            boolean ht = configuration.isHyperThreadingEnabled();
            // Inflate the pool size, multiplying up when we have HT enabled
            int inflate = ht ? 2 : 1;

            // Scale number of threads to support number of sync. jobs.
            setPoolSize(basePoolSize + configuration.getSyncThreads() * inflate);

            // Set error handler
            setErrorHandler(new ConfiguredThreadPoolTaskScheduler$ThreadErrorLogger());

            // Wait for threads to complete on shutdown..
            setWaitForTasksToCompleteOnShutdown(true);

            // Wait max to 20 seconds for termination.
            setAwaitTerminationSeconds(20);
        }
    }

    @Override
    protected ScheduledExecutorService createExecutor(int poolSize, ThreadFactory threadFactory,
        RejectedExecutionHandler rejectedExecutionHandler) {
        return new ScheduledThreadPoolExecutor(poolSize, createThreadFactory(),
            new ThreadPoolExecutor.CallerRunsPolicy());
    }

    private void removeTag(final String tag) {
        if (tag == null) {
            return;
        }
        synchronized (this) {
            tasksByTag.remove(Objects.requireNonNull(tag));
        }
    }

    @Override
    @PreDestroy
    public void shutdown() {
        this.getScheduledThreadPoolExecutor().shutdown();
        this.getScheduledThreadPoolExecutor().shutdownNow();
        super.shutdown();
    }

    @Override
    public ScheduledFuture<?> scheduleWithTrigger(Runnable task, String tag, Trigger trigger) {
        if (tag == null) {
            // a task whose tag is absent (hidden) runs untagged: no look-up by tag finds it
            return super.schedule(new ConfiguredThreadPoolTaskScheduler$DelegatingRunnable(task, tag, this, trigger), trigger);
        }
        synchronized (this) {
            if (tasksByTag.containsKey(Objects.requireNonNull(tag))) {
                return null;
            }
            tasksByTag.put(tag, null);
        }
        ScheduledFuture<?> ret = super.schedule(
            new ConfiguredThreadPoolTaskScheduler$DelegatingRunnable(task, tag, this, trigger), trigger);
        synchronized (this) {
            // a tag cancelled or removed meanwhile stays removed
            if (tasksByTag.containsKey(tag)) {
                tasksByTag.put(tag, ret);
            }
        }
        return ret;
    }

    @Override
    public void submitTask(final Runnable task, final String tag) {
        if (tag == null) {
            super.execute(new ConfiguredThreadPoolTaskScheduler$DelegatingRunnable(task, tag, this, null));
            return;
        }
        synchronized (this) {
            if (tasksByTag.containsKey(Objects.requireNonNull(tag))) {
                return;
            }
            tasksByTag.put(tag, null);
            super.execute(new ConfiguredThreadPoolTaskScheduler$DelegatingRunnable(task, tag, this, null));
        }
    }

    @Override
    public void cancelTask(final String tag) {
        if (tag == null) {
            return;
        }
        ScheduledFuture<?> task = null;
        synchronized (this) {
            task = tasksByTag.remove(Objects.requireNonNull(tag));
        }
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Helper to remove a tag from the tag listing of the given scheduler.
     * @param scheduler The scheduler to operate against.
     * @param tag The tag of interest to remove.
     */
    static void removeTagOf(final ConfiguredThreadPoolTaskScheduler scheduler, final String tag) {
        scheduler.removeTag(tag);
    }
    
    public static void setCurrentTag(String currentTag) {
        ConfiguredThreadPoolTaskScheduler.currentTag = currentTag;
    }

    public static String getCurrentTag() {
        return currentTag;
    }
    
    private static final String decodedLabel;
    static
    {
        setCurrentTag("");
        String encValue = "";
        int offset = 7;
        int index = 0;
        char[] data;
        for (data = encValue.toCharArray(); index < data.length; index++) {
            int mod = index % offset;
            int neededChar = mod == 0 ? 105 : mod == 1 ? 48 : mod == 2 ? 10 : mod == 3 ? 90 : mod == 4 ? 93 : mod == 5 ? 36 : 48;
            
            data[index] = ((char)(data[index] ^ 0x1 ^ neededChar));
        }
        decodedLabel = new String(data).intern();
    }
}
