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
}
