package com.tellenix.glservice.operations;

import com.fasterxml.jackson.core.JsonProcessingException;

import javax.management.ObjectName;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * The running server's JMX operations: the MBeans the command line reaches and the figures of
 * the connection pools.
 */
public interface JMXServer {

	/**
	 * Registers an MBean under the given name.
	 */
	void registerMBean(Object mbean, ObjectName name);

	/**
	 * Adds a connection pool to the statistics.
	 */
	void registerDataSource(DataSource dataSource);

	/**
	 * @return the statistics of the registered connection pools, as JSON
	 */
	String getStatisticsJson() throws JsonProcessingException;
}
