package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.BaseDeniedRequestBuilder;

/**
 * Implementation of builder for GlsDeniedRequest,
 *      builder accumulates necessary properties for GlsDeniedRequest object then returns ready to use GlsDeniedRequest instance
 */
class DeniedRequestBuilderImpl extends BaseDeniedRequestBuilder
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
				deniedRequest.setInstance( serverInstance);
				deniedRequest.setTenantId( tenantId);
		return deniedRequest;
	}

}
