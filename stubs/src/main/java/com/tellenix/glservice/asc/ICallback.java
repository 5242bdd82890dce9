/*
 * STAND-IN. The callback interface of the publisher's trusted-storage protection library, which
 * can't be had here (see ASC). The library reports what it reads to the callback.
 */
package com.tellenix.glservice.asc;

public interface ICallback {

    /**
     * Called before the library reports anything.
     */
    void begin();

    /**
     * @param object a status code (an Integer, 0 for success) or the data read
     */
    void process(Object object);

    /**
     * Called after the library has reported everything.
     */
    void terminate();
}
