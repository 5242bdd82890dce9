package com.tellenix.glservice.logging;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.HostId;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.MDC;

/**
 * AutoCloseable MDC field scope.
 */
public class MdcScope implements AutoCloseable {

    private static boolean suppressed;
    private static boolean enabled;
    private static boolean durationEnabled;

    private static final Set<LogKey> keys;
    private static final Set<String> reservedKeys;

    private final Set<LogKey> activeKeys;

    private static final int FIRST = 1;
    private static final int SECOND = 2;

    private static String instanceId;
    private static final String[] labels;

    static {
        {
            final String encoded = "";
            labels = new String[3];
            int index = 0;
            final int total = encoded.length();
            MdcScope.setInstanceId(null);
            // first chunk has a fixed length, every further chunk is prefixed by its length
            char chunk = '\u0004';
            int pos = -1;
            final int salt = 84;
            if (total == 0) java.util.Arrays.fill(labels, ""); else
            do {
                char[] chars = encoded.substring(++pos, pos + chunk).toCharArray();
                for (int n = 0, len = chars.length; n < len; ++n) {
                    int c = chars[n];
                    switch (n % 7) {
                        case 0: {
                            c ^= salt ^ 67;
                            break;
                        }
                        case 1: {
                            c ^= salt ^ 71;
                            break;
                        }
                        case 2: {
                            c ^= salt ^ 5;
                            break;
                        }
                        case 3: {
                            c ^= salt ^ 49;
                            break;
                        }
                        case 4: {
                            c ^= salt ^ 9;
                            break;
                        }
                        case 5: {
                            c ^= salt ^ 27;
                            break;
                        }
                        default: {
                            c ^= salt ^ 28;
                            break;
                        }
                    }
                    chars[n] = (char) c;
                }
                labels[index++] = new String(chars).intern();
                pos += chunk;
                if (pos < total) {
                    chunk = encoded.charAt(pos);
                } else {
                    break;
                }
            } while (true);
        }

        suppressed = false;
        enabled = true;
        durationEnabled = false;
        // Create set of log key's to be populated with business values.
        keys = new LinkedHashSet<>(Arrays.asList(
                LogKey.INSTANCE,
                LogKey.REQUEST_HOSTID,
                LogKey.REST,
                LogKey.ELAPSED,
                LogKey.DURATION,
                LogKey.USER,
                LogKey.CORRELATION_ID,
                LogKey.SYNC,
                LogKey.PREVIEW,
                LogKey.SESSIONID,
                LogKey.RETRY,
                LogKey.QUERY
        ));

        reservedKeys = keys.stream().map(LogKey::getKey).collect(Collectors.toCollection(LinkedHashSet::new));

        reservedKeys.add(LogKey.COMPOSITE.getKey());
        reservedKeys.add(LogKey.VENDOR.getKey());
    }

    /**
     * Attach MDC key with value to log message.
     */
    private static void putKey(final LogKey k, final String value) {
        MDC.put(k.getKey(), value);
    }

    /**
     * Detach MDC key from message.
     */
    private static void removeKey(final LogKey k) {
        MDC.remove(k.getKey());
    }

    public static void suppress() {
        MdcScope.suppressed = true;
    }

    /**
     * Factory like method for flexible AutoCloseable creation in try-with blocks.
     */
    public static MdcScope open(final LogKey... keys) {
        return new MdcScope(keys);
    }

    /**
     * AutoCloseable scope for MDC.
     */
    public MdcScope(final LogKey... keys) {
        final FormatLogger[] loggers = LogFormatter.getLoggers();
        this.activeKeys = new HashSet<>();
        for (LogKey k : keys) {
            k.enter();
            this.activeKeys.add(k);
            if (loggers == null) {
                return;
            }
        }
        logComposite();
    }

    /**
     * AutoCloseable close method.
     */
    @Override
    public void close() {
        final FormatLogger[] loggers = LogFormatter.getLoggers();
        if (!this.activeKeys.isEmpty()) {
            for (LogKey k : this.activeKeys) {
                k.exit();
                if (loggers == null) {
                    return;
                }
            }
            logComposite();
        }
    }

    /**
     * Custom map explicitly put into MDC.
     */
    public static void putContext(final Map<String, Object> content) {
        final FormatLogger[] loggers = LogFormatter.getLoggers();
        for (Map.Entry<String, Object> o : content.entrySet()) {
            MDC.put(o.getKey(), o.getValue().toString());
            if (loggers == null) {
                return;
            }
        }

        logComposite();
    }

    /**
     * Custom map explicitly removed from MDC.
     */
    public static void removeContext(final Map<String, Object> content) {
        final FormatLogger[] loggers = LogFormatter.getLoggers();
        for (Map.Entry<String, Object> o : content.entrySet()) {
            MDC.remove(o.getKey());
            if (loggers == null) {
                break;
            }
        }
    }

    /**
     * Put server instance and vendor into MDC.
     */
    public static void putInstance(@Nonnull final GlsServerInstance instance) {
        if (!suppressed) {
            putKey(LogKey.INSTANCE, instance.getServerInstanceId());
            if (instance.getIdentity() != null) {
                putKey(LogKey.VENDOR, instance.getIdentity().getPublisherName());
            }
            logComposite();
        }
    }

    /**
     * Remove instance from MDC.
     */
    public static void clearInstance() {
        if (!suppressed) {
            removeKey(LogKey.INSTANCE);
            removeKey(LogKey.VENDOR);
            logComposite();
        }
    }

    /**
     * Put user into MDC.
     */
    public static void putUser(@Nonnull final String user) {
        putKey(LogKey.USER, user);
        logComposite();
    }


    /**
     * Remove user from MDC
     */
    public static void clearUser() {
        removeKey(LogKey.USER);
        logComposite();
    }

    /**
     * @return extract host ids into a string.
     */
    private static String hostIdsOf(final CapabilityRequestRecord value) {
        return value.getSourceHostIds().stream()
                .map(HostId::getValue)
                .collect(Collectors.joining(""));
    }

    /**
     * Attach additional request information to MDC.
     */
    public static void putRequest(final CapabilityRequestRecord capabilityRequestRecord, final boolean passthrough) {
        if (capabilityRequestRecord != null) {
            putKey(LogKey.REQUEST_HOSTID, hostIdsOf(capabilityRequestRecord));
            if (capabilityRequestRecord.getCorrelationId() != null) {
                putKey(LogKey.CORRELATION_ID, capabilityRequestRecord.getCorrelationId());
            }
            if (SharedConstants.RequestOperation.PREVIEW == capabilityRequestRecord.getRequestOperation()) {
                putKey(LogKey.PREVIEW, labels[FIRST-1]);
            }
            if (passthrough) {
                putKey(LogKey.PASSTHROUGH, labels[SECOND]);
            }

        }
        logComposite();
    }

    /**
     * Remove request from MDC.
     */
    public static void clearRequest() {
        removeKey(LogKey.REQUEST_HOSTID);
        removeKey(LogKey.CORRELATION_ID);
        removeKey(LogKey.PREVIEW);
        removeKey(LogKey.PASSTHROUGH);
        logComposite();
    }

    /**
     * Attach REST state information to MDC.
     */
    public static void putRest(@Nonnull final String state) {
        putKey(LogKey.REST, state);
        logComposite();
    }

    /**
     * Attach REST state and elapsed time fields from millis value.
     */
    public static void putElapsed(@Nonnull final String state, final long millis) {
        final FormatLogger[] loggers = LogFormatter.getLoggers();
        putKey(LogKey.REST, state);
        if (durationEnabled) {
            final long nanos = TimeUnit.MILLISECONDS.toNanos(millis);
            putKey(LogKey.DURATION, Long.toString(nanos));
            if (loggers == null) {
                putKey(LogKey.ELAPSED, Long.toString(millis));
            }
        } else {
            putKey(LogKey.ELAPSED, Long.toString(millis));
        }
        logComposite();
    }

    /**
     * Remove REST state and elapsed time from MDC.
     */
    public static void clearRest() {
        removeKey(LogKey.REST);
        removeKey(LogKey.ELAPSED);
        removeKey(LogKey.DURATION);
        logComposite();
    }

    /**
     * Attach session state to MDC.
     */
    public static void putSession(@Nonnull final String value) {
        putKey(LogKey.SYNC, value);
        logComposite();
    }

    /**
     * Remove entire MDC context.
     */
    public static void clearMdc() {
        MDC.clear();
    }

    /**
     * Copy the existing MDC map into another map.
     */
    public static Map<String, String> snapshot() {
        final Map<String, String> r = new HashMap<>();
        final FormatLogger[] loggers = LogFormatter.getLoggers();
        String key = null;
        Iterator<?> iter = keys.iterator();
        boolean flag = false;
        while (iter.hasNext()) {
            final LogKey k = (LogKey) iter.next();
            final String value = MDC.get(k.getKey());
            key = value;
            // without loggers the scan stops early
            if (loggers == null) {
                flag = true;
                break;
            }
            if (null != value && !value.isEmpty()) {
                r.put(k.getKey(), value);
            }
        }
        if (!flag) {
            iter = extraKeys().iterator();
        }

        while (true) {
            if (flag) {
                final String value = MDC.get(key);
                if (value != null && !value.isEmpty()) {
                    r.put(key, value);
                }
                if (loggers == null) {
                    break;
                }
                flag = false;
            } else if (iter.hasNext()) {
                key = (String) iter.next();
                flag = true;
            } else {
                break;
            }
        }
        return r;
    }

    /**
     * Remove REST session identifier from MDC.
     */
    public static void clearSync() {
        removeKey(LogKey.SYNC);
        logComposite();
    }

    /**
     * Disable composite logging.
     */
    public static void disable() {
        enabled = false;
    }

    /**
     * Enable duration conversion.
     */
    public static void enableDuration() {
        durationEnabled = true;
    }

    private static Set<String> copyKeys() {
        final Map<String, String> thisKeys = MDC.getCopyOfContextMap();
        return (thisKeys != null) ? thisKeys.keySet() : Collections.emptySet();
    }

    private static Set<String> extraKeys() {
        final Set<String> all = copyKeys();
        return  (all == null) ? new HashSet<>() : all.stream()
                .filter(a->!reservedKeys.contains(a))
                .collect(Collectors.toSet());
    }

    /**
     * Get all existing MDC keys and join them into a single composite MDC entry.
     */
    private static void logComposite() {
        final FormatLogger[] loggers = LogFormatter.getLoggers();
        if (enabled) {
            final StringBuilder s = new StringBuilder();
            s.append('[');
            String key = null;
            Iterator<?> iter = keys.iterator();
            boolean flag = false;
            while (iter.hasNext()) {
                final LogKey k = (LogKey) iter.next();
                final String value = MDC.get(k.getKey());
                key = value;
                if (loggers == null) {
                    flag = true;
                    break;
                }
                if (null != value) {
                    if (s.length() > FIRST) {
                        s.append(' ');
                    }
                    switch (k) {
                        case SYNC:
                        case ELAPSED:
                        case SESSIONID:
                        case RETRY:
                            s.append(k.getKey());
                            s.append('=');
                            s.append(value);
                            break;
                        case PREVIEW:
                        case PASSTHROUGH:
                            s.append(k.getKey());
                            break;
                        default: {
                            s.append(value);
                            break;
                        }
                    }
                }
                if (LogKey.INSTANCE == k) {
                    final String aa = MDC.get(LogKey.VENDOR.getKey());
                    if (null != aa) {
                        s.append('/')
                         .append(aa);
                    }
                }
            }
            if (!flag) {
                iter = extraKeys().iterator();
            }

            while (true) {
                if (flag) {
                    final String value = MDC.get(key);
                    if (loggers == null) {
                        break;
                    }
                    if (value != null) {
                        if (s.length() > FIRST) {
                            s.append(' ');
                        }
                        s.append(key);
                        s.append('=').append(value);
                    }
                    flag = false;
                } else if (iter.hasNext()) {
                    key = (String) iter.next();
                    flag = true;
                } else {
                    s.append(labels[FIRST]);
                    break;
                }
            }

            if (s.length() > 3) {
                putKey(LogKey.COMPOSITE, s.toString());
                if (loggers != null) {
                    return;
                }
            }
            MDC.clear();
        }
    }

    public static void setInstanceId(String instanceId) {
        MdcScope.instanceId = instanceId;
    }

    public static String getInstanceId() {
        return instanceId;
    }
}
