package com.tellenix.glservice.interfaces;

/**
 * Options of a capability request that decide which features are served.
 */
public interface RequestOptions {

    /**
     * @return true if all available features are requested, not only the listed ones
     */
    boolean isRequestAll();

    /**
     * @return true if the request changes an earlier one instead of replacing it
     */
    boolean isIncremental();
}
