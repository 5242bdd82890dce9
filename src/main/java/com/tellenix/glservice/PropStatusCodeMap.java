/*
 * Gives HOST_ID_INVALID index 1 and INVALID_FEATURE_ID index 2 in an array sized to all
 * PropStatusCode values; every other code maps to 0.
 */
package com.tellenix.glservice;

import com.tellenix.lm.SharedConstants;

/**
 * Maps PropStatusCode ordinals to switch case indices.
 */
class PropStatusCodeMap {

    static final int[] ordinalMap = new int[SharedConstants.PropStatusCode.values().length];
    static {
        // Each assignment has its own try, so a constant absent at run time leaves only its own
        // slot at 0.
        try {
            ordinalMap[SharedConstants.PropStatusCode.HOST_ID_INVALID.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) { }
        try {
            ordinalMap[SharedConstants.PropStatusCode.INVALID_FEATURE_ID.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) { }
    }
}
