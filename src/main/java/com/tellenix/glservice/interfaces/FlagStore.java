package com.tellenix.glservice.interfaces;

import java.util.List;

/**
 * Interface implemented by beans holding flags by
 * string category.
 */
public interface FlagStore {

    /**
     * Apply the state to all supplied categories.
     *
     * @param categories categories
     * @param state flag state
     */
    void setAll(List<String> categories, boolean state);

    /**
     * Apply the state to the target category.
     * @param category String identifying the category
     * @param state flag state
     *
     */
    void setFlag(String category, boolean state);

    /**
     * Remove a single category flag.
     */
    void clearFlag(String category);

    /**
     * Return true if enabled.
     */
    boolean isEnabled();

    /**
     * Returns true if the category has been flagged.
     */
    boolean hasFlag(String category);

    /**
     * Returns true if locked.
     */
    boolean isLocked();

    /**
     * Returns true if closed.
     */
    boolean isClosed();
}
