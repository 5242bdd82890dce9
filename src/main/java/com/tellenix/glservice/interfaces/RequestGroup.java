/*
 * Describes a named request for TypedFeatureRef entries, with a RangeLimit header giving its min
 * and max bounds.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface RequestGroup {
    /** Return name. */
    String getName();
    /** Return min/max requirements. */
    RangeLimit getHeader();
    /** Return list of requested features. */
    List<TypedFeatureRef> getEntries();
}
