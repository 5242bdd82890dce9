package com.tellenix.lm.bs;

/**
 * One stored configuration value: a named entry of a configuration set, or of the global level
 * where it belongs to no set. The server's entity implements it.
 */
public interface ConfigEntry {

    /**
     * @return the entry's database id, or {@code null} before it is saved
     */
    Object getId();
}
