/*
 * Builds a snapshot of a persisted usage and adjusts it with the request's selector before handing
 * it back.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;
import com.tellenix.glservice.request.GlsRequest;

public class UsageInfoFactory {

	
    static MinimalUsageInfo create(GlsUsage persistedUsage, GlsRequest request) {
    	MinimalUsageInfo usageInfo =  new UsageSnapshot(persistedUsage);
        usageInfo.selectorAdjust(request);
        return usageInfo;
    	
    }
	
}
