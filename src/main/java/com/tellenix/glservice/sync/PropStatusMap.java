/*
 * Maps prop status code ordinals to small case numbers: HOST_ID_INVALID to 1, INVALID_FEATURE_ID
 * to 2 and every other code to 0. Each assignment is caught separately, so a constant missing at
 * run time is skipped instead of failing class loading.
 */
package com.tellenix.glservice.sync;

import com.tellenix.lm.SharedConstants;

class PropStatusMap {
    
	static final int[] statusOrdinalMap;
	
	static {
		statusOrdinalMap = new int[SharedConstants.PropStatusCode.values().length];
		
		try {
			statusOrdinalMap[SharedConstants.PropStatusCode.HOST_ID_INVALID.ordinal()] = 1;
		} catch (NoSuchFieldError localNoSuchFieldError) {
		}

		try {
			statusOrdinalMap[SharedConstants.PropStatusCode.INVALID_FEATURE_ID.ordinal()] = 2;
		} catch (NoSuchFieldError localNoSuchFieldError) {
		}
	}
        
}
