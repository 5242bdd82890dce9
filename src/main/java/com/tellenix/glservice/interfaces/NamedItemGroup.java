/*
 * Groups HostEntry items, each carrying a host id reference, under one name.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface NamedItemGroup {
    /** Return name. */
    String getName();
    /** Return list of items. */
    List<HostEntry> getItems();
}
