package com.tellenix.glservice.logging;

import org.slf4j.MDC;

/**
 * The keys the service puts into the logging MDC.
 * <p>
 * A key can carry a value for the current thread ({@link #withValue(String)}); {@link #enter()}
 * puts the key with that value into the MDC and {@link #exit()} takes it out again. {@link MdcScope}
 * does both for the keys of a scope.
 */
public enum LogKey {
    INSTANCE("instance"),
    VENDOR("vendor"),
    REQUEST_HOSTID("hostid"),
    CORRELATION_ID("correlationId"),
    REST("rest"),
    ELAPSED("elapsed"),
    DURATION("duration"),
    USER("user"),
    SYNC("sync"),
    SESSIONID("sessionId"),
    RETRY("retry"),
    PREVIEW("preview"),
    PASSTHROUGH("passthrough"),
    QUERY("query"),
    COMPOSITE("composite");

    private final String key;
    private final ThreadLocal<String> value = new ThreadLocal<>();

    LogKey(String key) {
        this.key = key;
    }

    /**
     * @return the MDC key
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value the key gets in the MDC when the current thread enters it next.
     *
     * @param newValue value of the key
     * @return this key
     */
    public LogKey withValue(String newValue) {
        value.set(newValue);
        return this;
    }

    /**
     * Puts the key with the value set for the current thread (empty if none) into the MDC.
     */
    public void enter() {
        String current = value.get();
        MDC.put(key, current != null ? current : "");
    }

    /**
     * Takes the key out of the MDC and forgets the current thread's value.
     */
    public void exit() {
        MDC.remove(key);
        value.remove();
    }
}
