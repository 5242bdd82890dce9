package com.tellenix.glservice.jconfig;

/**
 * What the pooled data sources share: the statement they run against the embedded H2 database
 * before the pool is closed, so that the database files are closed cleanly.
 */
final class DataSourceSupport {

    private DataSourceSupport() {
    }

    static String closingStatement() {
        return "SHUTDOWN";
    }
}
