package com.tellenix.glservice.sync;

class AttemptLimiter {
	
	boolean blocked;
	int attempts;
	
	public AttemptLimiter() {
		this.blocked = true;
		this.attempts = 0;
	}
	
	public AttemptLimiter(boolean blocked) {
		this.blocked = blocked;
		this.attempts = 0;
	}

	/**
	 * Records an attempt and returns whether further attempts are blocked.
	 * Blocks once the number of attempts hits 10.
	 *
	 * @return true if further attempts are blocked
	 */
	public boolean recordAttempt() {
		++attempts;
		if(attempts >= 10) {
			this.blocked = true;
		}
		return blocked;
	}

}
