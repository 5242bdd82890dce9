package com.tellenix.glservice.endpoints.api.json.report;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name="ClientUnexpiredCountReport")
public class ClientUnexpiredCountReport {
	@JsonProperty @Schema(description = "number of clients counting as unexpired")
	private final long count;

	public ClientUnexpiredCountReport(long count)
	{this.count = count;}

	public long getCount() { return count; }

}
