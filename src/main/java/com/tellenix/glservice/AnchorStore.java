package com.tellenix.glservice;

import com.tellenix.glservice.exceptions.AnchorException;

import java.io.ByteArrayOutputStream;

/**
 * Reads and writes the server's anchors in trusted storage.
 */
public interface AnchorStore {

    /**
     * Reads an anchor into the given stream, which is emptied first.
     *
     * @return SUCCESS if the anchor was read
     */
    AnchorResult readAnchor(int type, int number, ByteArrayOutputStream out);

    /**
     * Writes an anchor.
     *
     * @return SUCCESS if the anchor was written
     */
    AnchorResult writeAnchor(int type, int number, byte[] anchor);

    /**
     * @return the sequence number held by the trusted anchor, 0 if none is stored
     * @throws AnchorException if trusted storage can't be asked
     */
    SequenceNumber readAnchor() throws AnchorException;
}
