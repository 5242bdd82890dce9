/*
 * Tracks sync throttling for each server instance in a cache that is capped in size and expires
 * entries, and turns error responses into throttle decisions. handleError sorts an ErrorRecord
 * into cases. Two property status codes and an invalid-signature back-office error each log
 * (unless warnings are suppressed), increment a counter and throttle the instance, while any other
 * error records an attempt through warnIfThrottled. isThrottled and canSync read the limiter's
 * blocked flag, and clearThrottle or reset remove entries. The cache is static, so every object of
 * this class shares one throttle state, while warning suppression belongs to each object.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.Metrics;
import com.tellenix.glservice.interfaces.sync.SyncThrottle;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.operations.SyncThrottleMXBean;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants.BackOfficeServerError;
import com.tellenix.lm.binary.ErrorRecord;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

/**
 * A service to temporarily disable syncing of a server instance. 
 */
@Profile("datacenter")
public class DataCenterSyncThrottle implements SyncThrottle, SyncThrottleMXBean {
	private static final FormatLogger log = FormatLogger.getLogger(DataCenterSyncThrottle.class);

	public static final int defaultLimit = 10;
	
	/**
	 * Injected through setMetricsUtil; handleError increments counters on it, so it must be set
	 * before any error is handled.
	 */
	private Metrics metrics;
	
	@Autowired
	public void setMetricsUtil(Metrics metricsUtil) {
		this.metrics = metricsUtil;
	}
	/**
	 * Once suppressWarnings sets it, it stays true in the shown code; it silences log output only,
	 * and counters still increment.
	 */
	private boolean warningsSuppressed = false;

    /**
     * Caps the throttle cache: beyond 2048 instances Caffeine evicts entries, which drops their
     * throttle just as the one-day expiry does.
     */
    public static final int MAX_SIZE = 2048;

	private static final String[] messages;
	static {
		// decodes the message table from two encoded blocks
		final String[] msgs = new String[8];
		int mx = 0;
		String msg = "";
		int len = ""
				.length();
		int x = 39;
		int i = -1;
		int seed = 127;
		boolean lastBlock = false;
		while (true) {
			if (i + 1 + x > len) break;
			final char[] part = msg.substring(++i, i + x).toCharArray();
			for (int k = 0; k < part.length; k++) {
				int key;
				switch (k % 7) {
				case 0:
					key = 39;
					break;
				case 1:
					key = 110;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 73;
					break;
				case 4:
					key = 30;
					break;
				case 5:
					key = 78;
					break;
				default:
					key = 79;
					break;
				}
				part[k] = (char) (part[k] ^ (seed ^ key));
			}
			msgs[mx++] = new String(part).intern();
			i += x;
			if (i < len) {
				x = msg.charAt(i);
				continue;
			}
			if (lastBlock) {
				break;
			}
			lastBlock = true;
			msg = "";
			len = ""
					.length();
			x = 25;
			i = -1;
			seed = 21;
		}
		messages = msgs;
	}

	/* Limiter state for each server instance. */

	private static final Cache<String, AttemptLimiter> throttleCache = Caffeine.newBuilder()
			.maximumSize(MAX_SIZE).expireAfterWrite(1, TimeUnit.DAYS).build();

	@Override
	public void throttle(String instanceID) {
		if (!warningsSuppressed) {
			log.fmtWarn(messages[0], instanceID);
		}
		// Replaces any existing limiter, so attempts recorded earlier for this instance are
		// discarded.
		throttleCache.put(instanceID, new AttemptLimiter());
	}
	
	@Override
	public boolean isThrottled(String instanceId) {
		AttemptLimiter limiter = throttleCache.getIfPresent(instanceId);
		// An instance with no entry, such as one never seen, evicted or expired after a day,
		// counts as not throttled.
		return limiter != null && limiter.blocked;
	}
	
	@Override
	public boolean canSync(String instanceID) {
		return !isThrottled(instanceID);
	}

    /**
     * @return Returns the set of throttled instance IDs
     */
	public Set<String> getThrottledClients() {
        // Walks a live view of the cache keys and looks each one up again, so an entry that
        // expires mid-stream is simply left out.
        return throttleCache.asMap().keySet().stream()
            .filter(this::isThrottled)
            .collect(Collectors.toSet());
    }

	/**
	 * Records a failed sync attempt for the server instance.
	 * @param instanceId server instance that failed to sync
	 */
	public void warnIfThrottled(String instanceId) {
		// Unlike isThrottled, this creates an entry with AttemptLimiter(false) for an unknown
		// instance, so recording a failure adds the instance to the cache; the warning logs only
		// when recordAttempt returns true.
		AttemptLimiter limiter = throttleCache.get(instanceId, key -> new AttemptLimiter(false));
		// we don't increment the metrics for being throttled.
        if (limiter != null && limiter.recordAttempt() && !warningsSuppressed) {
        	log.fmtWarn(messages[4], instanceId);
        }
	}

	@Override
	public void handleError(String instanceId, ErrorRecord errorRecord) {
		SharedConstants.PropStatusCode statusCode = SharedConstants.PropStatusCode.findId(errorRecord.getCode());
		if (statusCode != null) {
			// Stays true only for the two codes handled below; any other code, or a null from
			// findId, falls through to the back-office error check.
			boolean shouldSeen = true;
			switch (statusCode) {
			case BACK_OFFICE_INTERNAL_ERROR:
				if (!warningsSuppressed) {
					log.fmtError(messages[2], instanceId);
				}
				metrics.counter(messages[7]).increment();
				break;
			case BACK_OFFICE_PRODUCT_NOT_INITIALIZED:
				if (!warningsSuppressed) {
					log.fmtError(messages[3], instanceId);
				}
				metrics.counter(messages[6]).increment();
				break;
			default:
				shouldSeen = false;
			}
			// Returning here skips the signature check, so these codes never reach
			// warnIfThrottled.
			if (shouldSeen) {
				throttle(instanceId);
				return;
			}
		}
		BackOfficeServerError error = errorRecord.getBackOfficeServerError();
		if (error == BackOfficeServerError.SIGNATURE_INVALID) {
			if (!warningsSuppressed) {
				log.fmtError(messages[1], instanceId);
			}
			metrics.counter(messages[5]).increment();
			throttle(instanceId);
		} else {
			// Errors that are neither throttling codes nor an invalid signature only count as a
			// failed attempt.
			warnIfThrottled(instanceId);
		}
	}

	@Override
	public void clearThrottle(String instanceID) {
		throttleCache.invalidate(instanceID);
	}

    public void reset() {
        throttleCache.invalidateAll();
    }

	public void reset(String instanceID) {
		// Same effect as clearThrottle.
		throttleCache.invalidate(instanceID);
	}
	
	public long size() {
		// Runs pending eviction and expiry first, so the estimate leaves out entries already past
		// their day or over the size cap.
		throttleCache.cleanUp();
		return throttleCache.estimatedSize();
	}
	
	public void suppressWarnings() {
		warningsSuppressed = true;
	}
}
