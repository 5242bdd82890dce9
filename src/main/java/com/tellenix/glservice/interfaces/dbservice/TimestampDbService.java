/*
 * Exposes one Timestamp read through getTimestamp.
 */
package com.tellenix.glservice.interfaces.dbservice;

import com.tellenix.lm.binary.Timestamp;

public interface TimestampDbService {
    Timestamp getTimestamp();
}
