package com.tellenix.glservice.db;

/**
 * This is for getting a health indicator of the state of either a thing
 * with a few important sub-systems, or just a thing that has to be in a ready
 * state to function with more appropriate sub-systems.
 */
public interface ReadyCheck {
	/**
	 * Indicate if this has completed its required steps to be ready for what this is for.
	 * @return if ready, returns true.  Else false.
	 */
	boolean isReady();
}
