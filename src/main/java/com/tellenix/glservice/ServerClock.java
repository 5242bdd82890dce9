package com.tellenix.glservice;

import java.util.Date;

/**
 * The server's clock, as the client specifications read it.
 */
final class ServerClock {

    private ServerClock() {
    }

    /**
     * @return the current time of this server
     */
    static Date now() {
        return new Date();
    }
}
