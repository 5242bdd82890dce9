package com.tellenix.glservice.endpoints.api.json;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A response body already written to JSON, optionally through a Jackson view; it is sent as it is.
 */
public class JsonResponse {

	private final String json;

	public JsonResponse(ObjectMapper objectMapper, Object value) throws JsonProcessingException {
		this(objectMapper, null, value);
	}

	public JsonResponse(ObjectMapper objectMapper, Class<?> view, Object value) throws JsonProcessingException {
		this.json = (view == null ? objectMapper.writer() : objectMapper.writerWithView(view)).writeValueAsString(value);
	}

	@JsonValue
	@JsonRawValue
	public String getJson() {
		return json;
	}
}
