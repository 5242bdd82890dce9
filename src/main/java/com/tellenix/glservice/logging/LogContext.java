package com.tellenix.glservice.logging;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.CapabilityRequestRecord;

/**
 * The logging context of the request a thread handles: the entry points request handlers call to
 * put the server instance, the user, the request and its session into the MDC and take them out
 * again. The MDC work is {@link MdcScope}'s.
 */
public final class LogContext {
    private LogContext() {
    }

    /**
     * Empties the MDC at the start of a request.
     */
    public static void reset() {
        MdcScope.clearMdc();
    }

    /**
     * @param instance server instance the request is for
     */
    public static void setInstance(GlsServerInstance instance) {
        MdcScope.putInstance(instance);
    }

    /**
     * Takes the server instance out of the MDC.
     */
    public static void clear() {
        MdcScope.clearInstance();
    }

    /**
     * @param user user the request runs for
     */
    public static void setUser(String user) {
        MdcScope.putUser(user);
    }

    /**
     * Tags the request's log lines with its id when logging is enabled for its server instance.
     *
     * @param requestId id of the request
     * @param enabled   whether logging is enabled for the request's server instance
     */
    public static void setLoggingEnabled(String requestId, boolean enabled) {
        if (enabled && requestId != null) {
            MdcScope.putSession(requestId);
        } else {
            MdcScope.clearSync();
        }
    }

    /**
     * Puts the id of a sync session into the MDC.
     *
     * @param requestId id the client gave the sync request
     */
    public static void c(String requestId) {
        MdcScope.putSession(requestId);
    }

    /**
     * Takes the sync session id out of the MDC.
     */
    public static void i() {
        MdcScope.clearSync();
    }

    /**
     * Puts the host ids, correlation id and kind of a capability request into the MDC.
     *
     * @param request     the request
     * @param passthrough whether the request is passed on to the back office
     */
    public static void a(CapabilityRequestRecord request, boolean passthrough) {
        MdcScope.putRequest(request, passthrough);
    }
}
