/*
 * A Runnable sync task, run over a list of host UUID strings with an offline flag, with a settable
 * Guava RateLimiter.
 */
package com.tellenix.glservice.sync;

import com.google.common.util.concurrent.RateLimiter;

import java.util.List;

public interface SyncExecutionTaskInterface extends Runnable {	
	
	public void execute(List<String> instanceHostUUId, boolean offline);
	
	public void setRateLimiter(RateLimiter rateLimiter);
}
