package com.tellenix.glservice.endpoints.api.json.hostid;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.glservice.interfaces.persistence.ActiveHostIdService;
import com.tellenix.lm.binary.HostId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/** The server's native host ids and the selected (active) one among them. */
@Schema(name = "HostIdConfiguration", description = "All server host ids with the active (selected) host id")
public class HostIdConfiguration
{
	private final List<HostId> hostids;
	private final HostId selected;

	/** Construct from the current state of the active host id service. */
	public HostIdConfiguration(ActiveHostIdService activeHostIdService)
	{
		this.hostids = new ArrayList<>(activeHostIdService.getNativeHostIds());
		this.selected = activeHostIdService.resolveActiveHostId().orElse(null);
	}

	/** Get the server's native host ids. */
	@JsonProperty("hostids")
	@Schema(description = "native server host ids")
	public List<HostId> getHostids()
	{
		return hostids;
	}

	/** Get the selected host id, null if none is selected. */
	@JsonProperty("selected")
	@Schema(description = "active (selected) host id")
	public HostId getSelected()
	{
		return selected;
	}
}
