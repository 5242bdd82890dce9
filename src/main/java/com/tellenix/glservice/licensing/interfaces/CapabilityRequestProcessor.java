/*
 * Defines a single dispatch step that consumes a LicensingOutcome and lets FlxException propagate
 * to the caller.
 */
package com.tellenix.glservice.licensing.interfaces;

import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.lm.FlxException;

public interface CapabilityRequestProcessor {
  void dispatch(LicensingOutcome outcome) throws FlxException;
}
