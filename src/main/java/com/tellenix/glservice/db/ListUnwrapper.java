package com.tellenix.glservice.db;

import java.util.List;

import org.eclipse.persistence.indirection.IndirectList;

/**
 * Helper class to get access to a list elements without EclipseLink LazyList indirection.
 *
 */
public class ListUnwrapper {

    private ListUnwrapper() {}

    /**
     * Check whether given list is a EclipseLink ORM {@link IndirectList} or not.
     * Return delegate instance if it is, otherwise just return given list.
     *
     * @param list list containing entities, which needs to be accessed in a read-only manner
     *
     * @return List ORM lazy list unwrapped
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> unwrap(List<T> list) {
        if (list instanceof IndirectList) {
            List<T> delegate = (List<T>) ((IndirectList<T>) list).getDelegateObject();
            list = delegate;
        }
        return list;
    }

}
