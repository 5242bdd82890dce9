/*
 * The int constructor gives GRACE with that interval. The string constructor parses a mode and
 * leaves the interval null.
 */
package com.tellenix.glservice.types;

public class BindingPolicy {
	
	private final BindingMode mode;
	private final Integer interval;
	
	public BindingPolicy(int grace) {
		this.mode = BindingMode.GRACE;
		this.interval = grace;
	}

	public BindingPolicy(String bindingMode) {
		// For example, " grace " becomes GRACE. An unknown name throws IllegalArgumentException.
		this.mode = BindingMode.valueOf(bindingMode.trim().toUpperCase());
		this.interval = null;
	}

	public Integer getInterval() {
		return interval;
	}

	public BindingMode getMode() {
		return mode;
	}
}
