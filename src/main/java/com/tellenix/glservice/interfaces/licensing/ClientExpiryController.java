package com.tellenix.glservice.interfaces.licensing;

/**
 * A component that can expire licenses for a client
 */
public interface ClientExpiryController {

    /**
     * Return the interval, in seconds, at which client expiry runs.
     *
     * @return the expiry interval
     */
    public int getInterval();

    /**
     * Expire licenses for the client
     *
     * @param requestId identifier of the client's request
     */
    public void expireInstanceById(String requestId);
}
