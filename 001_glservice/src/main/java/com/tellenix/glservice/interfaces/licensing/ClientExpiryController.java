package com.tellenix.glservice.interfaces.licensing;

/**
 * A component that can expire licenses for a client
 */
public interface ClientExpiryController {

    /**
     * Expire licenses for the client
     *
     * @param requestId identifier of the client's request
     */
    public void expire(String requestId);
}
