package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Interface for single persistent GLS instance setup.
 */
public interface SingleInstanceConfig extends CapaCaller, ServerInstanceConfiguration, SingleInstanceProvider,
		ServerInstanceConfig, ProductInstance, InstanceAccess {

	/**
	 * Retrieves single instance id.
	 *
	 * @return the single instance id
	 */
	public String getSingleInstanceId();

	/**
	 * Retrieves persistent instance reference.
	 *
	 * @return the single instance
	 */
	public GlsServerInstance getSingleInstance();

	/**
	 * Register immediately, ignoring stored credentials.
	 */
	public void callHomeImmediate();
	
	/**
	 * Inject interceptor bean.
	 * @param interceptor
	 */
	public void setTenantInterceptor (HandlerInterceptor interceptor);
}
