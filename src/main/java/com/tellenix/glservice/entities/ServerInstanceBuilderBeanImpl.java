/*
 * Creates server-instance builders, each given an id from IdGenerator when it is created, and that
 * id becomes the server instance id of every instance the builder builds.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.IdGenerator;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceBuilderBean;

public class ServerInstanceBuilderBeanImpl implements GlsServerInstanceBuilderBean
{
	@Override
	public GlsServerInstanceBuilder createBuilder() {
		String serverInstanceId = IdGenerator.generateId();
		return new ServerInstanceBuilderImpl( serverInstanceId);
	}
}
