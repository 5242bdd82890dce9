package com.tellenix.glservice.endpoints.api.json.report;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name="ClientExpiredCountReport")
public class ClientExpiredCountReport {
	@JsonProperty @Schema(description = "number of clients counting as expired")
	private final long count;

	public ClientExpiredCountReport(long count)
	{this.count = count;}

	public long getCount() { return count; }

}
