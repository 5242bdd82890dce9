package com.tellenix.glservice.endpoints;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.server.HandlerWrapper;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.RequestLimit;
import io.undertow.server.handlers.RequestLimitingHandler;

/** Wrapper to install Undertow request limiter. */
public class RequestLimitHandlerWrapper implements HandlerWrapper
{
	/** Reference to Undertow request limits. */
	private final RequestLimit requestLimit;
	
	/** Construct RequestLimitHandlerWrapper.
	 *	@param requestLimit request limit to apply
	 *	@param objectMapper mapper used to generate JSON error response
	 */
	public RequestLimitHandlerWrapper(RequestLimit requestLimit, ObjectMapper objectMapper)
	{
		this.requestLimit = requestLimit;
		this.requestLimit.setFailureHandler(new RequestLimitFailureHandler(objectMapper));
	}
	
	public HttpHandler wrap(HttpHandler httpHandler)
	{
		return new RequestLimitingHandler(requestLimit, httpHandler);
	}
}
