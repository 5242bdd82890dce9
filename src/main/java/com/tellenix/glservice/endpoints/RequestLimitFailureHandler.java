package com.tellenix.glservice.endpoints;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.endpoints.api.json.RestApiExceptionWrapper;
import com.tellenix.glservice.exceptions.RequestThrottledException;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import org.springframework.http.MediaType;

/** Answers a request refused by the Undertow request limit: status 429 with a JSON error body. */
class RequestLimitFailureHandler implements HttpHandler
{
	/** Mapper used to generate the JSON error response. */
	private final ObjectMapper objectMapper;
	
	/** Construct RequestLimitFailureHandler.
	 *	@param objectMapper mapper used to generate JSON error response
	 */
	RequestLimitFailureHandler(ObjectMapper objectMapper)
	{
		this.objectMapper = objectMapper;
	}
	
	@Override
	public void handleRequest(HttpServerExchange exchange) throws Exception
	{
		exchange.setStatusCode(StatusCodes.TOO_MANY_REQUESTS);
		exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
		exchange.getResponseSender().send(objectMapper.writeValueAsString(new RestApiExceptionWrapper(new RequestThrottledException())));
	}
}
