/*
 * Holds an int min and max, used as the header of RequestGroup and EntryGroup.
 */
package com.tellenix.glservice.interfaces;

public interface RangeLimit {
    int getMin();
    int getMax();
}
