/*
 * Signals a checkout script failure, carrying either a message or a wrapped cause. Class
 * initialisation calls computeCheck, which returns 46 while state is 0, so state becomes 42. After
 * that, computeCheck returns 0.
 */
package com.tellenix.glservice.checkout.script;

public class CheckoutScriptException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	private static int state;
	
	
	public CheckoutScriptException(String errorMsg)
	{
		super(errorMsg);
	}
	

	public CheckoutScriptException(RuntimeException cause)
	{
		super(cause);
	}

	private static CheckoutScriptException wrapError(CheckoutScriptException error)
	{
		return error;
	}

	
	public static void setState(int state) {
		CheckoutScriptException.state = state;
	}

	public static int getState() {
		return state;
	}
	
	static {
		if (computeCheck() != 0){
			setState(42);
		}
	}

	public static int computeCheck() {
		int currentState = getState();
		try {
			// The state is only 0 before the static block runs or after setState(0).
			if (currentState == 0){
				return 46;
			}
		}
		catch (CheckoutScriptException e) {
			throw CheckoutScriptException.wrapError(e);
		}
		return 0;
	}

}
