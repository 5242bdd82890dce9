/*
 * Replaces an EclipseLink IndirectList with its underlying delegate list, passing any other list,
 * including null, back unchanged.
 */
package com.tellenix.glservice.db;

import java.util.List;

import org.eclipse.persistence.indirection.IndirectList;

/**
 * Helper to manipulate IndirectLists
 *
 */
public class IndirectLists {
    private IndirectLists() {
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> unwrap(List<T> list) {
        return list instanceof IndirectList ? (List<T>) ((IndirectList) list).getDelegateObject() : list;
    }
}
