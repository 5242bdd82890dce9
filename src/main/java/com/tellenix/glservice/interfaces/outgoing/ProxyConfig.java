package com.tellenix.glservice.interfaces.outgoing;

/**
 * Defines the behavior for classes that encapsulate HTTP proxy configuration.
 *  
 */
public interface ProxyConfig {

	/**
	 * Returns true if proxy configuration is enabled/provided.
	 * 
	 * @return true if proxy configuration is enabled/provided.
	 */
	boolean hasProxy();
	
	/**
	 * Returns true if proxy configuration is enabled/provided and
	 * proxy user name and password are both provided.
	 * @return true if proxy configuration is enabled/provided and
	 * proxy user name and password are both provided.
	 */
	boolean hasUserNamePassword();
	
	/**
	 * Returns proxy host name.
	 * @return proxy host name.
	 */
	String getProxyHost();
	
	/**
	 * Returns proxy port.
	 * @return proxy port.
	 */
	int getProxyPort();
	
	/**
	 * Returns proxy user name.
	 * @return proxy user name.
	 */
	String getProxyUser();
	
	/**
	 * Returns proxy password.
	 * @return proxy password.
	 */
	String getProxyPassword();
}
