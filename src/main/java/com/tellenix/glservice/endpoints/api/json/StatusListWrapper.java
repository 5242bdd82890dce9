package com.tellenix.glservice.endpoints.api.json;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.rest.serializers.StatusListSerializer;
import com.tellenix.lm.binary.StatusList;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * JSON body holding the status list of a request, written as StatusListSerializer writes it.
 */
@Schema(name = "StatusList")
public class StatusListWrapper {
	private final StatusList statusList;

	public StatusListWrapper(StatusList statusList) {
		this.statusList = statusList;
	}

	@JsonValue
	@JsonSerialize(using = StatusListSerializer.class)
	public StatusList getStatusList() {
		return statusList;
	}
}
