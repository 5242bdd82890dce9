/*
 * Reports a binding break through its BindingBreakType and Timestamp, and declares release for
 * callers to invoke once they no longer need the record.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.lm.SharedConstants.BindingBreakType;
import com.tellenix.lm.binary.Timestamp;

public interface BindingBreakInfo {

    public BindingBreakType getBreakType();
    public Timestamp getTimestamp();

    public void release();
}
