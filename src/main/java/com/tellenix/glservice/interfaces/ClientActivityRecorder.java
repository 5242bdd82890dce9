package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

/**
 * Records client activity one event at a time as licensing requests are served.
 */
public interface ClientActivityRecorder extends ClientActivity {

    /**
     * Record a checkout by a client of the instance.
     */
    void recordCheckout(GlsServerInstance instance);

    /**
     * Record a checkin (return) by a client of the instance.
     */
    void recordCheckin(GlsServerInstance instance);

    /**
     * Record a renewal by a client of the instance.
     */
    void recordRenewal(GlsServerInstance instance);

    /**
     * Record the deletion of a client of the instance.
     */
    void recordDeletion(GlsServerInstance instance);
}
