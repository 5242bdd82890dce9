/*
 * Sync throttle for the lls profile that never limits anything. canSync always returns true and
 * isThrottled always returns false. Every other method has an empty body, so throttling,
 * resetting, ending a sync, clearing and error handling keep no state.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.sync.SyncThrottle;
import com.tellenix.lm.binary.ErrorRecord;

import org.springframework.context.annotation.Profile;

@Profile("lls")
public class UllsSyncThrottle implements SyncThrottle {

	@Override
	public boolean canSync(String instanceId) {
		return true;
	}

	@Override
	public void throttle(String instanceId) {
	}

	@Override
	public boolean isThrottled(String instanceId) {
		return false;
	}

	public void reset(String instanceId) {
	}

	public void endSync(String instanceId) {
	}

	public void clearThrottle(String instanceId) {
	}

	@Override
	public void handleError(String instanceId, ErrorRecord err) {
	}
	
}
