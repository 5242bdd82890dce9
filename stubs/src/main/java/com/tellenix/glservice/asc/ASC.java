/*
 * STAND-IN. The publisher's trusted-storage protection library, which keeps the server's anchors
 * where they can't be rolled back, can't be had here. This stand-in stores no anchor and reads
 * none: every read and write is refused, so no anchor is ever vouched for.
 */
package com.tellenix.glservice.asc;

public class ASC {

    /**
     * Reads an anchor from trusted storage and reports it to the callback.
     *
     * @throws SecurityException always: this stand-in has no trusted storage
     */
    public void readAnchor(ICallback callback, int type, int number) {
        throw new SecurityException("no trusted storage");
    }

    /**
     * Writes an anchor to trusted storage and reports the status to the callback.
     *
     * @throws SecurityException always: this stand-in has no trusted storage
     */
    public void writeAnchor(ICallback callback, int type, int number, byte[] anchor) {
        throw new SecurityException("no trusted storage");
    }

    /**
     * @return the bytes of data the library reported to a callback
     * @throws SecurityException always: this stand-in reports no data
     */
    public static byte[] toBytes(Object object) {
        throw new SecurityException("no trusted storage");
    }
}
