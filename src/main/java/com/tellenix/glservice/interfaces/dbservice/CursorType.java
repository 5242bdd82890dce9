package com.tellenix.glservice.interfaces.dbservice;

/**
 * The key a paged query of clients moves along.
 */
public enum CursorType {
    /** the clients' modification time */
    MODTIME_CURSOR
}
