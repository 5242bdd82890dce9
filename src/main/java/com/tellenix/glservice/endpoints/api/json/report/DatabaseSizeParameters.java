package com.tellenix.glservice.endpoints.api.json.report;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name="DatabaseSizeParameters")
public class DatabaseSizeParameters {
	@JsonProperty @Schema(description = "database size in kilobytes, -1 if unknown")
	private final long sizeKb;
	@JsonProperty @Schema(description = "number of entities in the database")
	private final long entities;
	@JsonProperty @Schema(description = "number of table rows in the database")
	private final long rows;

	public DatabaseSizeParameters(long sizeKb, long entities, long rows)
	{
		this.sizeKb = sizeKb;
		this.entities = entities;
		this.rows = rows;
	}

	public long getSizeKb() { return sizeKb; }

	public long getEntities() { return entities; }

	public long getRows() { return rows; }

}
