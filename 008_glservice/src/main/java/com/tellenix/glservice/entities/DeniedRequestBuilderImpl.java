package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsDeniedRequestBuilderBase;

/**
 * Implementation of builder for GlsDeniedRequest,
 *      builder accumulates necessary properties for GlsDeniedRequest object then returns ready to use GlsDeniedRequest instance
 */
class DeniedRequestBuilderImpl extends GlsDeniedRequestBuilderBase
{

	@Override
	public GlsDeniedRequestEntity build()
	{
		GlsDeniedRequestEntity deniedRequest = new GlsDeniedRequestEntity();
				deniedRequest.setFeatureName( featureName);
				deniedRequest.setFeatureVersion( featureVersion);
				deniedRequest.setStatusCode( statusCode);
				deniedRequest.setRequestedCount( requestedCount);
				deniedRequest.setClient( client);
				deniedRequest.setInstance( instance);
				deniedRequest.setTenantId( tenantId);
		return deniedRequest;
	}

}
