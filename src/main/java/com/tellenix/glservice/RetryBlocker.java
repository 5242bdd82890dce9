package com.tellenix.glservice;

/**
 * <p>Limits the number of retry attempts; after 10 attempts it reports blocked.
 */
class RetryBlocker {

    boolean blocked;
    int attempts;

    public RetryBlocker() {
        blocked = false;
        attempts = 0;
    }
    
    public RetryBlocker(boolean isBlocked) {
        this.blocked = isBlocked;
        attempts = 0;
    }
    
    /**
     * Counts an attempt and checks whether further attempts are blocked.
     *
     * @return boolean true or false
     */
    public boolean checkBlocked() {
        if (++attempts >= 10) { // doesn't matter if blocked
            blocked = true;
        }
        return blocked;
    }
}
