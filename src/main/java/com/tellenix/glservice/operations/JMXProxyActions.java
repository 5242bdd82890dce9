/*
 * One remote operation, run against a connected operations MXBean proxy.
 */
package com.tellenix.glservice.operations;

import java.io.IOException;

import javax.management.MBeanException;

interface JMXProxyActions {
	public void invoke(UllsOperationsMXBean ulls) throws MBeanException, IOException;
}
