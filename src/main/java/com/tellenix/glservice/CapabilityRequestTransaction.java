/*
 * Handles one capability request as an instrumented transaction. It stores the server instance on
 * the shared ResponseInfo, passes that instance and the stored request to the injected dispatcher,
 * and writes the dispatcher's response back onto the same ResponseInfo for the caller to read.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.licensing.CapabilityRequestDispatcher;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityResponseRecord;

import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;

public class CapabilityRequestTransaction {

    @Autowired
    protected CapabilityRequestDispatcher capaDispatcher;

    @Instrumentation.Transaction(transactionType = "Cap Request", transactionName = "cap request", traceHeadline = "cap request",
            timer = "cap request")
    public void anchoredTransaction(final GlsServerInstance instance, final ResponseInfo ri) throws FlxException {
        ri.setServerInstance(instance);

        // The instance is read back from ri instead of the parameter, so the dispatcher gets the
        // value that was just stored.
        final CapabilityResponseRecord capRsp = capaDispatcher.handleRequest(ri.getInstance(), ri.getCapabilityRequest());
        ri.setCapabilityResponse(capRsp);
    }
}
