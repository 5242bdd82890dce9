package com.tellenix.glservice;

/**
 * The outcome of reading or writing an anchor in trusted storage.
 */
public enum AnchorResult {

    /** The anchor was read or written. */
    SUCCESS,

    /** Trusted storage answered with a failure status. */
    FAILURE,

    /** Trusted storage could not be asked, or gave no status. */
    FATAL
}
