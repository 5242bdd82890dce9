package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.GlobalReadAuthorize;
import com.tellenix.glservice.endpoints.ReadAuthorize;
import com.tellenix.glservice.endpoints.api.base.MonitoringEndpoint;
import com.tellenix.glservice.endpoints.api.json.feature.FeatureUsageReport;
import com.tellenix.glservice.endpoints.api.json.report.ClientExpiredCountReport;
import com.tellenix.glservice.endpoints.api.json.report.ClientUnexpiredCountReport;
import com.tellenix.glservice.endpoints.api.json.report.DatabaseSizeParameters;
import com.tellenix.glservice.endpoints.api.json.report.InstanceClientSyncCountReport;
import com.tellenix.glservice.endpoints.api.json.report.InstanceEntityCounts;
import com.tellenix.glservice.endpoints.api.json.report.NextClientExpiry;
import com.tellenix.glservice.endpoints.api.json.report.NextSync;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.ClientActivity.ClientActivityCounts;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.H2_InDoubt;
import com.tellenix.glservice.interfaces.persistence.H2_Sessions;
import com.tellenix.glservice.jconfig.ExecutionTimeAspect.TimeLog;
import com.tellenix.glservice.sync.SyncStatistics;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.actuate.metrics.MetricsEndpoint.MetricResponse;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("reports")
@Tag(name="reports")
public class RestApiReports extends MonitoringEndpoint {

	private static final String[] STRINGS;

	static {
		String[] decoded = new String[11];
		int count = decodeInto(decoded, 0, "", '\u001b', 8);
		decodeInto(decoded, count, "", '\u0011', 79);
		STRINGS = decoded;
	}

	/**
	 * Decodes the length-prefixed segments of a packed string into the target array, starting at index count.
	 * The first segment's length is given; every later segment is preceded by a char holding its length.
	 * @return the next free index in the target array
	 */
	private static int decodeInto(String[] target, int count, String packed, char firstLength, int key) {
		int segmentLength = firstLength;
		int position = 0;
		if (packed.isEmpty()) return count;
		while (true) {
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ mask(index % 7)));
			}
			target[count++] = new String(chars).intern();
			position += segmentLength;
			if (position >= packed.length()) {
				return count;
			}
			segmentLength = packed.charAt(position);
			position++;
		}
	}

	private static int mask(int slot) {
		switch (slot) {
			case 0:
				return 115;
			case 1:
				return 63;
			case 2:
				return 124;
			case 3:
				return 13;
			case 4:
				return 53;
			case 5:
				return 19;
			default:
				return 84;
		}
	}
	
	/////////////////////////////////// MONITORING FOR COMPONENTS ///////////////////////////////////////////////
	
	/**
	 * Detail: Returns the sync job activity as a status object
	 */
	@Operation(summary = "Generate query-based report: current sync status", security = {@SecurityRequirement(name="jwtToken")})
	@GetMapping("/api/1.0/reports/sync-status")
	@GlobalReadAuthorize
	@Profile("!sync-disabled")
	public SyncStatistics syncStatus(HttpServletRequest req) {
		return syncStatistics;
	}
	
	/**
	 * Detail: Find the number of seconds to the next client record expiry run
	 */
	@Operation(summary = "Generate query-based report: number of seconds to next client expiry job", security = {@SecurityRequirement(name="jwtToken")})
	@GetMapping("/api/1.0/reports/next-client-expiry")
	@GlobalReadAuthorize
	@Profile("!expiry-disabled")
	public NextClientExpiry nextClientExpiry(HttpServletRequest req) {
		return new NextClientExpiry(this.clientExpiryScheduler.getRemainingDelay());
	}

	/**
	 * Detail: Find the number of seconds to the next sync run
	 */
	@Operation(summary = "Generate query-based report: number of seconds to next sync job", security = {@SecurityRequirement(name="jwtToken")})
	@GetMapping("/api/1.0/reports/next-sync")
	@GlobalReadAuthorize
	@Profile("!sync-disabled")
	public NextSync nextSync(HttpServletRequest req) {
		return new NextSync(this.syncScheduler.getRemainingDelay());
	}

	
	/**
	 * Detail: View global (not per-instance) database parameters
	 */
	@Operation(summary = "Generate query-based report: global (not per-instance) database parameters", security = {@SecurityRequirement(name="jwtToken")})
	@GetMapping("/api/1.0/reports/dbsizes")
	@GlobalReadAuthorize
	public DatabaseSizeParameters globalEntityCounts(HttpServletRequest req) {
		return new DatabaseSizeParameters(dbSizeMonitor != null ? this.dbSizeMonitor.databaseSizeBytes()/1000 : -1, dbService.globalEntityCount(), dbService.globalRowCount());
	}

	
	/**
	 * Detail: Returns the database size in bytes
	 */
	@Operation(summary = "Generate query-based report: database size in bytes", security = {@SecurityRequirement(name="jwtToken")})
	@GetMapping("/api/1.0/reports/dbsize")
	@GlobalReadAuthorize
	@Profile("lls")
	public long databaseSize(HttpServletRequest req) {
		return dbSizeMonitor != null ? this.dbSizeMonitor.databaseSizeBytes() : -1;
	}
	
	/**
	 * Detail: Returns the entity counts for a server instance
	 * @return InstanceEntityCounts object
	 */
	@Operation(summary = "Generate query-based report: server instance record counts", security = {@SecurityRequirement(name="jwtToken")})
	@GetMapping("/api/1.0/instances/{instanceid}/reports/entity-counts")	
	@ReadAuthorize
	public InstanceEntityCounts instanceEntityCounts(HttpServletRequest req, @Parameter(hidden=true) GlsServerInstance instance, 
			@Parameter(description = "Server Instance Identifier", required=true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid) {		
		return new InstanceEntityCounts(instance, this.dbService, this.pService, this.reservationService);
	}

	
	/**
	 * Detail: Returns the client sync counts for a server instance
	 */
	@Operation(summary = "Generate query-based report: server instance sync client record candidate count", security = {@SecurityRequirement(name="jwtToken")})
	@GetMapping("/api/1.0/instances/{instanceid}/reports/client-sync-count")	
	@ReadAuthorize
	public InstanceClientSyncCountReport instanceClientSyncCounts(HttpServletRequest req, @Parameter(hidden=true) GlsServerInstance instance, 
			@Parameter(description="Server Instance Identifier", required=true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid) {		
		return new InstanceClientSyncCountReport(this.dbService.countSyncCandidateClients(instance));
	}

	/**
	 * Detail: Returns the number of client records counting as expired for a server instance
	 */
	@Operation(summary = "Generate query-based report: server instance client records to expire count", security = {@SecurityRequirement(name="jwtToken")})
	@GetMapping("/api/1.0/instances/{instanceid}/reports/client-expired-count")	
	@ReadAuthorize
	public ClientExpiredCountReport instanceClientExpiredCounts(HttpServletRequest req, @Parameter(hidden=true) GlsServerInstance instance, 
			@Parameter(description="Server Instance Identifier", required=true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid) {		
		return new ClientExpiredCountReport(this.dbService.countExpiredClients(instance));
	}

	/**
	 * Detail: Returns the number of client records counting as un-expired for a server instance
	 */
	@Operation(summary = "Generate query-based report: server instance unexpired client records count", security = {@SecurityRequirement(name="jwtToken")})
	@GetMapping("/api/1.0/instances/{instanceid}/reports/client-unexpired-count")	
	@ReadAuthorize
	public ClientUnexpiredCountReport instanceClientUnexpiredCounts(HttpServletRequest req, @Parameter(hidden=true) GlsServerInstance instance, 
			@Parameter(description="Server Instance Identifier", required=true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid) {		
		return new ClientUnexpiredCountReport(this.dbService.countUnexpiredClients(instance));
	}

	/**
	 * Detail: Returns the usage counts for server instance features (direct and aggregate)
	 */
	@Operation(summary = "Generate query-based report: server instance feature use counts (direct and aggregate)", security = {@SecurityRequirement(name="jwtToken")})
	@GetMapping("/api/1.0/instances/{instanceid}/reports/feature-counts")	
	@ReadAuthorize
	public List<FeatureUsageReport> instanceFeatureUsageCounts(HttpServletRequest req, @Parameter(hidden=true) GlsServerInstance instance, 
			@Parameter(description="Server Instance Identifier", required=true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid) {		
		List<FeatureUsageReport> eResponse = new ArrayList<>();
		boolean breakout = RestApiAuthorizeCommon$Token.isNotFlag();
		for (GlsFeature glsFeature : dbService.getFeatures(instance, FeatureKind.NORMAL_FEATURE)) {
			if(!breakout) break;
			FeatureUsageReport fur = new FeatureUsageReport(glsFeature.getFeatureName(), glsFeature.getFeatureVersion(), glsFeature.getUsed(), dbService.getAggregateUsage(glsFeature), glsFeature.getFeatureCount() - glsFeature.getUsed());
			eResponse.add(fur);
		}
		return eResponse;
	}
	
	/**
	 * Detail: Returns the client activity counts for a server instance
	 */
	@Operation(summary = "Client activity counts", security = {@SecurityRequirement(name="jwtToken")})
	@GetMapping("/api/1.0/instances/{instanceid}/reports/client-activity")	
	@ReadAuthorize
	public ClientActivityCounts clientActivityCounts(HttpServletRequest req, @Parameter(hidden=true) GlsServerInstance instance, 
			@Parameter(description="Server Instance Identifier", required=true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid) throws FlxException {		
		return this.clientActivity.getCounts(instance);
	}

	@Hidden
	@GetMapping("/api/1.0/instances/reports/execution-times")	
	@ReadAuthorize
	public Map<String, TimeLog> clientActivityCounts(HttpServletRequest req) {		
		return this.execTimeAspect.getTimeLogs();
	}

	/**
	 * Detail: Reset all micrometer retry metrics to 0.
	 */
	@Hidden
	@PutMapping("/api/1.0/reset-retry-metrics")
	public void resetRetryMetrics() {
		boolean breakout = RestApiAuthorizeCommon$Token.isNotFlag();
		List<String> matchingMetricNames = this.metricsUtil.getMeters().stream()
				.map(meter -> meter.getId().getName())
				.filter(name -> STRINGS[9] != null && name.startsWith(STRINGS[9])) // an absent prefix matches no meter
				.collect(Collectors.toList());
		for (String name : matchingMetricNames) {
			MetricResponse response = metricReader.metric(name, null);
			if(response != null) {
				double value = response.getMeasurements().get(0).getValue();
				metricsUtil.counter(name).increment(-value);
			}
			if (!breakout) break;
		}
	}

	
	/**
	 * Current value of each matching meter, keyed by meter name.
	 */
	@Hidden
	@GetMapping("/api/1.0/disconnects")
	public Map<String, Object> disconnects() {
		return this.metricsUtil.getMeters().stream()
				.filter(meter -> STRINGS[1] != null && meter.getId().getName().startsWith(STRINGS[1])) // an absent prefix matches no meter
				.collect(Collectors.toMap(
						meter -> meter.getId().getName(),
						meter -> meter.measure().iterator().next().getValue()
						));
	}

	/**
	 * Returns a list of in doubt transactions - Transactions that could not be committed completely
	 * @throws FlxException if the information schema is not available
	 */
	@Hidden
	@RequestMapping(value = "/api/1.0/reports/h2/in-doubt")
	@Profile("lls")
	@GlobalReadAuthorize
	public List<H2_InDoubt> inDoubt() throws FlxException {
		if(informationSchema == null) {
			throw passThrough(new ResourceNotFoundException(STRINGS[5]));
		}
		return this.informationSchema.getInDoubtTransactions();
	}
	
	/**
	 * Returns the H2 sessions that are not blocked, filtered by state and statement.
	 * @throws FlxException if the information schema is not available
	 */
	@Hidden
	@RequestMapping(value = "/api/1.0/reports/h2/sessions")
	@Profile("lls")
	@GlobalReadAuthorize
	public List<H2_Sessions> sessions() throws FlxException {
		if(informationSchema == null) {
			throw passThrough(new ResourceNotFoundException(STRINGS[6]));
		}
		return this.informationSchema.getSessions().stream()
				.filter(session -> {
					return !(session.getState().equals(STRINGS[8]) || session.getBlockerId() != 0 || (STRINGS[0] != null && session.getStatement().contains(STRINGS[0]))); // an absent string matches nothing
				})
				.collect(Collectors.toList());
	}


	/**
	 * Returns the JGroups cluster status.
	 * @throws FlxException if the JGroups service is not available
	 */
	@Hidden
	@RequestMapping(value = "/api/1.0/jgroups-status")
	@Profile("!lls")
	public Map<String, Object> jgroupsStatus() throws FlxException {
		if(jgroupsService == null) {
			throw passThrough(new ResourceNotFoundException(STRINGS[2]));
		}
		return this.jgroupsService.status();
	}

	/**
	 * Return hikari connection pool statistics
	 */
	@Hidden
	@RequestMapping(value = "/api/1.0/reports/pool")
	@Profile("lls")
	public Map<String, Object> connectionPoolStats() {
		Map<String, Object> stats = new HashMap<>();
		if (this.hikariPoolBean != null) {
			stats.put(STRINGS[7], this.hikariPoolBean.getActiveConnections());
			stats.put(STRINGS[4], this.hikariPoolBean.getIdleConnections());
			stats.put(STRINGS[10], this.hikariPoolBean.getThreadsAwaitingConnection());
			stats.put(STRINGS[3], this.hikariPoolBean.getTotalConnections());
		}
		return stats;
	}

	/**
	 * Returns the given exception unchanged so that it can be thrown directly.
	 */
	private static FlxException passThrough(FlxException e) {
		return e;
	}

}
