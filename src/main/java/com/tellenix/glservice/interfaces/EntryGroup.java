/*
 * Same shape as RequestGroup, but its entries are KindedEntry values, each carrying a ClientRef
 * kind.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface EntryGroup {
    /** Return name. */
    String getName();
    /** Return min/max requirements. */
    RangeLimit getHeader();
    /** Return list of entries. */
    List<KindedEntry> getEntries();
}
