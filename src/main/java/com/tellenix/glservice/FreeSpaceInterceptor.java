/*
 * Stops intercepted method calls when storage is low. Before the target runs, `invoke` asks an
 * optional FreeSpaceMonitor whether free space remains and throws FreeSpaceException with the
 * prepared message if it does not. `getOrder` returns the lowest possible order value, so this
 * advice sorts ahead of other ordered advice. The static state fields and `stateCode` are
 * independent of `invoke`.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.db.FreeSpaceMonitor;
import com.tellenix.glservice.exceptions.FreeSpaceException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * A method interceptor that rejects the call when the free space monitor reports a failure.
 */
public class FreeSpaceInterceptor implements MethodInterceptor, Ordered {
	
	/**
	 * With required=false the bean is created even without a monitor, and `invoke` then skips the
	 * check and always proceeds.
	 */
	@Autowired(required=false)
	private FreeSpaceMonitor freeSpaceMonitor;

	private static int state;
	private static final String exceptionMessage;

	// Decodes the embedded message string.
	static {
		setState(0);
		char[] chars = "".toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 7) {
				case 0:
					key = 35;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 58;
					break;
				case 3:
					key = 84;
					break;
				case 4:
					key = 23;
					break;
				case 5:
					key = 83;
					break;
				default:
					key = 55;
					break;
			}
			// Each character is XORed with 38 combined with a key picked by its position modulo 7,
			// so the key pattern repeats every seven characters.
			chars[pos] = (char) (chars[pos] ^ (38 ^ key));
		}
		exceptionMessage = new String(chars).intern();
	}
	
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		try {
			if ((freeSpaceMonitor != null) && !freeSpaceMonitor.hasFreeSpace()) {
				throw new FreeSpaceException(exceptionMessage, new Object[0]);
			}
			return invocation.proceed();
		} catch (Throwable t) {
			// passThrough returns its argument unchanged, so a FreeSpaceException or any failure
			// from the target method propagates as it was thrown.
			throw passThrough(t);
		}

	}

	@Override
	public int getOrder() {
		// Integer.MIN_VALUE is the highest precedence in Spring's Ordered contract.
		return Integer.MIN_VALUE;
	}

	public static void setState(int state) {
		FreeSpaceInterceptor.state = state;
	}

	public static int getState() {
		return state;
	}

	public static int stateCode() {
		// Returns 109 while state is 0, which is the value the static initializer sets, and 0 for
		// any other state.
		if (getState() == 0) {
			return 109;
		}
		return 0;
	}

	private static Throwable passThrough(Throwable e) {
		return e;
	}

}
