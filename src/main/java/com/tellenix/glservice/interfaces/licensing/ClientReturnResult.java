package com.tellenix.glservice.interfaces.licensing;

import java.util.Date;

/**
 * Result of returning the usages of a client whose licences have expired: whether the return
 * is done, and when the client expires next if it is not.
 */
public class ClientReturnResult {

    private Date expires;
    private boolean returned;

    /**
     * Set the time the client expires.
     *
     * @param expires expiry of the client
     */
    public void setExpires(Date expires) {
        this.expires = expires;
    }

    /**
     * @return the time the client expires next
     */
    public Date getNextExpiry() {
        return expires;
    }

    /**
     * Mark the return as done.
     */
    public void markDone() {
        returned = true;
    }

    /**
     * @return true if the return is done
     */
    public boolean isReturned() {
        return returned;
    }
}
