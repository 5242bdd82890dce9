package com.tellenix.glservice.interfaces.dbservice;

/**
 * The state of a sync that fetches the clients of a server instance page by page; it is handed
 * back to fetch the next page.
 */
public interface SyncToken {
}
