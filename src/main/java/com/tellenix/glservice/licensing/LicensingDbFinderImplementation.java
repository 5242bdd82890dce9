/*
 * Resolves a requested license against the normal features stored for a server instance. find asks
 * DbService for features with the desired name and hands them to findLicenses, which checks each
 * one in turn for version, reusability, start date, expiry and server host id. Every rejection
 * sets a flag on a LicensedFeature2 result. Accepted features are bound to that result either
 * directly or, when filtering is requested, through CheckoutFilter, which may pick several; the
 * collected picks are then bound after the loop. The four collaborators are injected by Spring
 * setters and must be set before any lookup runs. listFeatureInfos reports every stored normal
 * feature as a partial entry.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.checkout.FeatureTuple;
import com.tellenix.glservice.interfaces.checkout.CheckoutFilter;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.conversions.FeatureConversionBean;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.licensing.DesiredLicense;
import com.tellenix.glservice.interfaces.licensing.LicensingDbFinder;
import com.tellenix.glservice.interfaces.licensing.LicensingResult;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.DateUtil;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class LicensingDbFinderImplementation implements LicensingDbFinder {
	private static final FormatLogger logger;
	/**
	 * Used by logQueriedFeatures with two arguments: the desired name and the joined compact
	 * feature strings.
	 */
	private static final String traceFormat;


	private DbService dbService;
	private ServerInstanceHostId serverHostId;
	private FeatureConversionBean featureConversion;
	private CheckoutFilter checkoutFilter;
	
	
	static {
		// decodes the trace format string
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i%7) {
			case 0: {
				key = 24;
				break;
			}
			case 1: {
				key = 47;
				break;
			}
			case 2: {
				key = 63;
				break;
			}
			case 3: {
				key = 86;
				break;
			}
			case 4: {
				key = 51;
				break;
			}
			case 5: {
				key = 5;
				break;
			}
			default: {
				key = 11;
				break;
			}
			}
			// Each character is XORed with 13 ^ key, where key cycles through seven values by
			// position.
			chars[i] = (char) (chars[i] ^ (13 ^ key));
		}
		traceFormat = new String(chars).intern();
		logger = FormatLogger.getLogger(LicensingDbFinderImplementation.class);
	}
	


	/**
	 * Setter injection: the field stays null until Spring calls this, and find dereferences it.
	 */
	@Autowired
	public void setDbService(DbService dbService) {
		this.dbService = dbService;
	}	
	
	@Autowired
	public void setServerHostId(ServerInstanceHostId serverHostId) {
		this.serverHostId = serverHostId;
	}

	@Autowired
	public void setFeatureConversion(FeatureConversionBean featureConversion) {
		this.featureConversion = featureConversion;
	}
	
	@Autowired
	public void setCheckoutFilter(CheckoutFilter checkoutFilter) {
		this.checkoutFilter = checkoutFilter;
	}

	/**
	 * Wraps name, version and count in a LicensedFeature and looks it up without checkout
	 * filtering.
	 */
	public LicensingResult findLicense(final GlsServerInstance instance, final String desiredName, final String desiredVersion, final long desiredCount, Timestamp updateTime) throws FlxException {
		return find(instance, new LicensedFeature(desiredName, desiredVersion, desiredCount), updateTime, false);
	}
	
	@Override
	public LicensingResult find(final GlsServerInstance instance, final DesiredLicense desired, Timestamp updateTime, boolean isFilterRequired) throws FlxException {
		final List<GlsFeature> queriedFeatures = dbService.findFeatures(instance, desired.getName(), FeatureKind.NORMAL_FEATURE);
		return this.findLicenses(instance, desired, queriedFeatures, updateTime, isFilterRequired);
	}

	public LicensingResult findLicenses(GlsServerInstance instance, DesiredLicense desired,
			final List<GlsFeature> queriedFeatures, Timestamp updateTime, boolean isFilterRequired) throws FlxException {
		final String[] strings = LicensingConfigurationSource$ConfigSource.getStrings();
		List<FeatureTuple> tempResultFeatures = new ArrayList<>();
		// Start and expiry dates are compared against this date derived from updateTime, not
		// against updateTime itself.
		Date current = DateUtil.toStartOfDay(updateTime.toDate(), true);
		final String[] array = strings;
		final LicensedFeature2 feature = new LicensedFeature2(desired);
		// With no candidates the result is only marked not available and returned before the host
		// id is fetched.
		if (queriedFeatures.isEmpty()) {
			feature.setNotAvailable(true);
			return feature;
		}
		final HostId id = this.serverHostId.getHostId(instance);
		this.logQueriedFeatures(queriedFeatures, desired);

		for (GlsFeature requested : queriedFeatures) {
			// A candidate with a different version is kept only when the comparison is negative
			// and the request is not unlimited; equal versions always pass this check.
			final int compareVersions = Feature.compareVersions(desired.getVersion(), requested.getFeatureVersion());
			if (compareVersions != 0 && (feature.isUnlimited() || compareVersions >= 0)) {
				continue;
			}
			// Unlimited requests accept only metered reusable features; a metered one marks the
			// result not reusable, any other marks a concurrent feature return.
			if (feature.isUnlimited() && !requested.isMeteredReusable()) {
				if (requested.isMetered()) {
					feature.setNotReusable(true);
				} else {
					feature.setConcurrentFeatureReturn(true);
				}
				continue;
			}
			// Every failed check sets its flag and moves on, so one result can carry several flags
			// gathered from different candidates.
			final Date starts = requested.getStarts();
			if (starts != null && starts.after(current)) {
				feature.setNotStarted(true);
				continue;
			}
			final Date expires = requested.getExpiry();
			if (expires != null && expires.before(current)) {
				feature.setExpired(true);
				continue;
			}
			final Feature glsFeatureToFeature = featureConversion.glsFeatureToFeature(requested);
			// The host id of this server instance must equal one of the feature's server host ids.
			if (!this.containsHost(id, glsFeatureToFeature)) {
				feature.setInvalidServerHostId(true);
				continue;
			}
			if (isFilterRequired) {
				// A null tuple means the filter rejected the candidate; accepted tuples are bound
				// only after the loop.
				final FeatureTuple checkoutFeature = checkoutFilter.checkout(desired, requested, feature, instance);
				if (checkoutFeature != null) {
					tempResultFeatures.add(checkoutFeature);
				}
			} else {
				feature.bindFeature(requested, glsFeatureToFeature);
			}
		}

		int numTempFeatures = tempResultFeatures.size();
		// Without filtering the list stays empty, so that path ends in the final sortEntries
		// branch.
		if (numTempFeatures == 1) {
			final Feature feature2 = this.featureConversion
					.glsFeatureToFeature(((FeatureTuple) tempResultFeatures.get(0)).getFeature());
			feature.bindFeature(((FeatureTuple) tempResultFeatures.get(0)).getFeature(), feature2);
		}
		else if (numTempFeatures > 1) {
			// Counts tuples whose checkout feature has a priority above zero.
			final long commuterCount = tempResultFeatures.stream().filter(f -> f.getCheckoutFeature().getPriority() > 0).count();
			for (final GlsFeature f2 : FeatureTuple.toFeatures(tempResultFeatures)) {
				final Feature feature3 = this.featureConversion.glsFeatureToFeature(f2);
				feature.bindFeature(f2, feature3);

				if (array != null) {
					return feature;
				}
			}
			// If any tuple has a priority, the binding order from toFeatures is kept; otherwise
			// entries are sorted.
			if(commuterCount > 0) {
				// keep the order when any feature has a priority
			}
			else {
				feature.sortEntries();
			}
		}
		else {
			feature.sortEntries();
		}
		return feature;
	}

	private void logQueriedFeatures(final List<GlsFeature> entries, final DesiredLicense desiredLicense) {
		final String[] strings = LicensingConfigurationSource$ConfigSource.getStrings();
		// The buffer is built only when trace logging is enabled.
		if (LicensingDbFinderImplementation.logger.isTraceEnabled()) {
			final StringBuilder buf = new StringBuilder();
			for (final GlsFeature e : entries) {
				// Entries are joined as compact strings each followed by ';', for example "a;b;".
				buf.append(e.toCompactString()).append(';');
				if (strings != null) {
					return;
				}
				if (strings != null) {
					break;
				}
			}
			LicensingDbFinderImplementation.logger.fmtTrace(LicensingDbFinderImplementation.traceFormat, new Object[] { desiredLicense.getName(), buf.toString() });
		}
	}

	/**
	 * Returns false when the feature has no server host ids (null) or none equals the needed one.
	 */
	private boolean containsHost(final HostId needed, final Feature feature) {
		final String[] strings = LicensingConfigurationSource$ConfigSource.getStrings();
		final HostId[] serverHostIds = feature.getServerHostIds();
		final String[] array = strings;
		if (serverHostIds != null) {
			for (final HostId serverHostId : serverHostIds) {
				final boolean equals = needed.equals(serverHostId);
				if (array != null) {
					return equals;
				}
				if (equals) {
					return true;
				}
				if (array != null) {
					break;
				}
			}
		}
		return false;
	}	


	public List<FeatureInfo> listFeatureInfos(GlsServerInstance instance) {
		List<GlsFeature> features = this.dbService.getFeatures(instance, FeatureKind.NORMAL_FEATURE);
		List<FeatureInfo> resultInfos = new ArrayList<>();
		String[] array = LicensingConfigurationSource$ConfigSource.getStrings();

		for (final GlsFeature feature: features) {
			// Each entry gets Integer.MAX_VALUE as its count, widened to long, and is marked
			// partial.
			FeatureInfo finfo = new FeatureInfo(feature.getFeatureName(), feature.getFeatureVersion(), (long) Integer.MAX_VALUE);
			finfo.setPartial(true);
			if (array != null) {
				return resultInfos;
			}
			resultInfos.add(finfo);
			if (array != null) {
				break;
			}
		}
		return resultInfos;
	}
}
