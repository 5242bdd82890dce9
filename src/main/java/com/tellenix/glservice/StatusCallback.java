/*
 * Records only the result code from a callback: an Integer zero becomes SUCCESS and any other
 * Integer becomes FAILURE. Other objects are ignored, so the status stays FATAL until a code
 * arrives.
 */
package com.tellenix.glservice;

import java.util.concurrent.atomic.AtomicReference;

class StatusCallback extends BaseCallback
{

    private final AtomicReference<AnchorResult> status = new AtomicReference<>(
            AnchorResult.FATAL);

    @Override
    public void process(Object object)
    {
        if (object instanceof Integer)
        {
            final int code = ((Integer) object).intValue();
            status.set(code == 0 ? AnchorResult.SUCCESS : AnchorResult.FAILURE);
        }
    }

    public AnchorResult getStatus()
    {
        return status.get();
    }
}
