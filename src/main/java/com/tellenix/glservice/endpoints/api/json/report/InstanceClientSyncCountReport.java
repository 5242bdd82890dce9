package com.tellenix.glservice.endpoints.api.json.report;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name="InstanceClientSyncCountReport")
public class InstanceClientSyncCountReport {
	@JsonProperty @Schema(description = "number of clients that the next sync would send")
	private final long count;

	public InstanceClientSyncCountReport(long count)
	{this.count = count;}

	public long getCount() { return count; }

}
