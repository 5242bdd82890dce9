/*
 * Shared long bounds: zero and the largest long value.
 */
package com.tellenix.glservice;

public interface Limits {
	long ZERO = 0L;
	long MAX_VALUE = Long.MAX_VALUE;
}
