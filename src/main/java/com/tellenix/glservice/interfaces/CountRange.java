/*
 * Pairs a count with a limit as plain ints; the interface sets no rule relating them.
 */
package com.tellenix.glservice.interfaces;

public interface CountRange {

	public int getCount();
	public int getLimit();
}
