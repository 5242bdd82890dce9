/*
 * Collects the outcome of an anchor callback. An Integer result code becomes SUCCESS when zero and
 * FAILURE otherwise, and any other object is turned into bytes with ASC.toBytes and kept as anchor
 * info. Both values live in atomic references, so another thread can read them after process has
 * written them. The status stays FATAL until an Integer arrives.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.asc.ASC;

import java.util.concurrent.atomic.AtomicReference;

class AnchorCallback extends BaseCallback
{

    private final AtomicReference<byte[]> anchorInfo = new AtomicReference<>();
    private final AtomicReference<AnchorResult> status = new AtomicReference<>(
            AnchorResult.FATAL);

    @Override
    public void process(Object object)
    {
    	boolean isDisabled = LocallyDeployedAnchorImplementation.isDisabled();
    	
        if (object instanceof Integer)
        {
            final int code = ((Integer) object).intValue();
            status.set(code == 0 ? AnchorResult.SUCCESS : AnchorResult.FAILURE);
            // When LocallyDeployedAnchorImplementation.isDisabled() is true, an Integer also falls
            // through and is stored as bytes, replacing any earlier anchor info.
            if(!isDisabled) return;
        }

        anchorInfo.set(ASC.toBytes(object));
    }

    public byte[] getAnchorInfo()
    {
        return anchorInfo.get();
    }

    public AnchorResult getStatus()
    {
        return status.get();
    }
}
