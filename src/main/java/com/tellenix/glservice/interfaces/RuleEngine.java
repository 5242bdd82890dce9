package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.CapabilityResult;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.CapabilityRequestRecord;

/**
 * The licensing rules of a server instance in their executable form: they define the instance's
 * partitions and decide what a capability request is served.
 */
public interface RuleEngine extends PartitionConsumer {

    /**
     * Apply the rules to a capability request.
     *
     * @param instance the server instance
     * @param partitionService the partitions of the instance
     * @param request the capability request
     * @return the result
     */
    CapabilityResult evaluate(GlsServerInstance instance, PartitionService partitionService,
                              CapabilityRequestRecord request);
}
