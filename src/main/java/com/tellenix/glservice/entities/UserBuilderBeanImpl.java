/*
 * Supplies user builders by delegating to GlsUserBuilderBeanImpl, and keeps a static flag with
 * accessors that other builders in this package read.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsUserBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsUserBuilderBean;

public class UserBuilderBeanImpl implements GlsUserBuilderBean
{

	private static boolean initialized;

	static {
		if( !isUninitialized()) {
			setInitialized( true);
		}
	}

	@Override
	public GlsUserBuilder newBuilder()
	{
		// A new GlsUserBuilderBeanImpl is made on every call, and the builder it gives back is
		// returned.
		return new GlsUserBuilderBeanImpl().newBuilder();
	}

	public static void setInitialized( boolean initializer) {
		initialized = initializer;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean isUninitialized() {
		return !isInitialized();
	}
}
