package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;

import java.util.concurrent.Semaphore;

/**
 * Implements a permit to invoke an API.
 * An instance of this class is returned from the acquire method and allows the caller to check the permitted field to determine
 * if the permit to invoke was granted. If granted (and the acquiring BulkheadPermit is not closed) the caller can then call the close() method
 * using try-with-resources to release the permit back to the requesting bulkhead.
 *
 * @implNote When the bulkhead is disabled, the permit is granted without a semaphore.
 */
public class BulkheadPermit implements AutoCloseable {
	private final Semaphore semaphore;
	private final boolean permitted;
	private static QueryParamFilter[] guards;

	static {
		if (BulkheadPermit.getGuards() == null) {
			setGuards(new QueryParamFilter[5]);
		}
	}

	private BulkheadPermit(Semaphore semaphore, boolean permitted) {
		this.semaphore = semaphore;
		this.permitted = permitted;
	}

	/**
	 * Whether or not a permit was granted given the parameters of the semaphore queue.
	 *
	 * @return True if the permit was granted
	 * @implNote When the bulkhead is disabled, this returns true.
	 */
	public boolean isPermitted() {
		return permitted;
	}

	@Override
	public void close() {
		if (semaphore != null) {
			semaphore.release();
		}
	}

	public static BulkheadPermit of(Semaphore semaphore, boolean permitted) {
		return new BulkheadPermit(semaphore, permitted);
	}

	public static void setGuards(QueryParamFilter[] guards) {
		BulkheadPermit.guards = guards;
	}

	public static QueryParamFilter[] getGuards() {
		return guards;
	}

}
