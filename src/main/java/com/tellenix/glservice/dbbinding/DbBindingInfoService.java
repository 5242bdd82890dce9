package com.tellenix.glservice.dbbinding;

import com.tellenix.glservice.types.PdBindingType;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;
import java.util.Map;

/**
 * Keeps the server's binding details in the database, by binding type in their stored order,
 * with the binding break time and the last server time recorded beside them.
 */
public interface DbBindingInfoService {

    /**
     * @return the stored binding details, grouped by binding type in their stored order
     */
    Map<PdBindingType, List<byte[]>> getBindings();

    /**
     * Replaces the stored binding details with the given ones.
     *
     * @return the given binding details
     */
    Map<PdBindingType, List<byte[]>> storeBindings(Map<PdBindingType, List<byte[]>> bindingInfo);

    /**
     * @return the binding break time, or null if none is stored
     */
    Timestamp getBindingBreakTime();

    /**
     * Stores the binding break time.
     */
    void setBindingBreakTime(Timestamp bindingBreakTime);

    /**
     * @return the last server time recorded, in milliseconds, or 0 if none is stored
     */
    long getLastServerTime();

    /**
     * Records the given time as the last server time unless it is earlier than the one stored.
     */
    void updateLastServerTime(long currentSystemTime);
}
