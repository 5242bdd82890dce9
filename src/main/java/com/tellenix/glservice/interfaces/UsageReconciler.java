package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;

import java.util.List;

/**
 * Interface for reconciling usage records.
 */
public interface UsageReconciler {

    /**
     * Reconcile created and expired usages of a client.
     * 
     * @param client client
     * @param created created usage records
     * @param expired expired usage records
     */
    void reconcileUsages(GlsClient client, List<GlsUsage> created, List<GlsUsage> expired);
    
}
