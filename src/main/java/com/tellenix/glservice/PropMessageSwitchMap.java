/*
 * Maps each PropMessageType ordinal to a case number from 1 to 3 so code can switch on an int;
 * unmapped constants stay 0.
 */
package com.tellenix.glservice;

import com.tellenix.lm.SharedConstants;

/**
 * utility to switch on the PropMessage enum 
 */
class PropMessageSwitchMap
{
	static final int[] propMessageOrdinals = new int[SharedConstants.PropMessageType.values().length];
	
	static {
		// Each entry is guarded on its own, so a constant missing at run time leaves only its slot
		// at 0.
		try {
			propMessageOrdinals[SharedConstants.PropMessageType.CAPABILITY_REQUEST.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
	    }
		try {
		    propMessageOrdinals[SharedConstants.PropMessageType.SYNC_REQUEST.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
    	}
		try {
			propMessageOrdinals[SharedConstants.PropMessageType.INFORMATION.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
