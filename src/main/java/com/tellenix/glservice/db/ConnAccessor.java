package com.tellenix.glservice.db;

import java.util.Properties;

import javax.annotation.Nullable;
import javax.sql.XAConnection;

import org.h2.jdbc.JdbcConnection;
import org.h2.jdbcx.JdbcDataSourceFactory;

/**
 * Class that allows to create H2 JDBC Connection meant for particular database.
 */
public class ConnAccessor {
    private native static Object constructC(final String basePath, final String url,
                                            final Properties info, final Object parent, final int dsId) throws Exception;

    private ConnAccessor() {
    }

    /**
     * Creates a new H2 XAConnection based on provided URL, properties and data source.
     *
     * @param url    url
     * @param info   connection properties
     * @param parent guaranteed to be a JdbcDataSourceFactory object.
     * @param dsId   database id
     * @return H2 XAConnection.
     * @throws Exception in case of any failure
     */
    @Nullable
    public static XAConnection create(final String url, final Properties info,
                                      final JdbcDataSourceFactory parent, final int dsId) throws Exception {
        return (XAConnection) constructC(H2DatabaseProperties.dbpathfromUrl(url), url, info, parent, dsId);
    }

    /**
     * Creates a new H2 Connection based on provided URL, properties and data source.
     *
     * @param url  url
     * @param info connection properties
     * @return H2 connection.
     * @throws Exception in case of any failure
     */
    @Nullable
    public static JdbcConnection create(final String url, final Properties info) throws Exception {
        return (JdbcConnection) constructC(H2DatabaseProperties.dbpathfromUrl(url), url, info, null, 0);
    }

}
