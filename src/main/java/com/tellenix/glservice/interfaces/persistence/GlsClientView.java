package com.tellenix.glservice.interfaces.persistence;

/**
 * JSON views selecting which Client fields are rendered in a response
 *
 */
public class GlsClientView {
	/**
	 * Base view for client JSON rendering.
	 */
	public static class ClientDefault {}
	/**
	 * Extends ClientDefault, so rendering with this view also includes everything tagged
	 * ClientDefault.
	 */
	public static class ClientIntegration extends ClientDefault {}
}
