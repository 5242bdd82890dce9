package com.tellenix.glservice.dbservice;

/**
 * Kinds of argument that the database services' entity parameter resolver tells apart, and the
 * runtime flags that change how values are written out.
 */
public enum RuntimeFlags {
    UNKNOWN_PARAM,
    NULL_PARAM,
    ENTITY_PARAM,
    NEW_ENTITY_PARAM,
    PERSISTENCE_REFRESHABLE_PARAM;

    /**
     * @return the runtime flags in force; null, as no runtime flag is set in this server
     */
    public static String[] getFlags() {
        return null;
    }

    /**
     * @return true: loops over sort orders, orderings, reservations and entries go through every
     *         element, and query results come back through a cursored stream
     */
    public static boolean isCursorPath() {
        return true;
    }

    /**
     * @return false: lock attempts wait and retry until their timeout, and entry scans and count
     *         totals take in every entry
     */
    public static boolean isFastPath() {
        return false;
    }

    /**
     * @return true: where a single-tenant repository is present, a bulk delete runs through it
     *         alone, as every other lookup of the database services does
     */
    public static boolean isLenient() {
        return true;
    }

    /**
     * @return false: a single-tenant bulk delete runs through the single-tenant repository alone,
     *         and a request mapping lookup checks every mapping the search key finds
     */
    public static boolean isStrict() {
        return false;
    }
}
