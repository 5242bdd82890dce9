package com.tellenix.glservice.interfaces;

/**
 * Handles a request to shut the server down.
 */
@FunctionalInterface
public interface ShutdownHandler {

	void shutdown();
}
