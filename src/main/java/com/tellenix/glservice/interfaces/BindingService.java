package com.tellenix.glservice.interfaces;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

/**
 * The binding of the server to its host: whether and when the binding broke, and keeping the
 * stored bindings up to date.
 */
public interface BindingService {

    /**
     * @return how the binding is broken; NO if it is intact
     */
    SharedConstants.BindingBreakType getBindingBreakType();

    /**
     * @return when the binding broke, or null if it is intact
     */
    Timestamp getBreakTime();

    /**
     * Compare the host's bindings with the stored ones and store the current ones.
     */
    void syncBindings();
}
