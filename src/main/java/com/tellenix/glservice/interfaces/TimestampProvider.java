/*
 * Single-method supplier of Timestamp values, so callers obtain timestamps through an interface
 * that can be swapped.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.lm.binary.Timestamp;

public interface TimestampProvider {

  Timestamp getTimestamp();
}
