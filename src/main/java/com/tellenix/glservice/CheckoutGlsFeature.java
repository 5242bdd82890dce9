/*
 * Copies a persisted GlsFeature's fields into a plain holder when it is built, then exposes them
 * through getters that turn null strings into "" and turn the expiry date into milliseconds
 * remaining. A static guard, set to 99 by the static initializer while still 0, drives guardCode.
 * guardCode returns 17 only while guard is 0. A nonzero code makes the constructor replace the
 * FormatLogger loggers and makes CheckoutSelectorUtil's key checks return early. Priority and the
 * selector dictionary can still be changed after construction.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Dictionary;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Container for feature information and feature selectors.
 */
public class CheckoutGlsFeature {

	private String featureName;
	private String version;
	private String featureId;
	private Date expiry;
	private Long featureCount;
	private String vendor;
	private String vendorString;
	private String type;
	private Date issued;
	private String issuer;
	private int priority;
	private Long used;
	private Long overdraftCount;
	private String notice;
	/**
	 * Zone used to build the Calendar in returnExpiry; only the calendar's epoch-millisecond
	 * instant is read, and that instant does not depend on the zone.
	 */
	private static final String timeZoneId = "".intern();

	private Dictionary selectorsDictionary;

	static {
		// Runs once at class load: guard starts at 0, so it becomes 99 and guardCode returns 0
		// from then on unless setGuard(0) is called.
		if (0 == CheckoutGlsFeature.getGuard())
			CheckoutGlsFeature.setGuard(99);
	}// end of static

	public CheckoutGlsFeature(GlsFeature feature) {
		// The guard code is read before the fields are copied; if it is nonzero, the loggers are
		// swapped for a new array of three null entries afterwards.
		final int c = CheckoutGlsFeature.guardCode();
		this.featureName = feature.getFeatureName();
		this.version = feature.getFeatureVersion();
		// A null type is stored as "", so getType never sees null here.
		if (null != feature.getType()) {
			this.type = feature.getType().toString();
		} else {
			this.type = "";
		}
		this.vendor = feature.getVendor();
		this.expiry = feature.getExpiry();
		this.featureCount = feature.getFeatureCount();
		this.issued = feature.getIssued();
		this.issuer = feature.getIssuer();
		this.notice = feature.getNotice();
		this.overdraftCount = feature.getOverdraftCount();
		this.vendorString = feature.getVendorString();
		this.used = feature.getUsed();
		this.selectorsDictionary = feature.getSelectorsDictionary();
		if (0 != c)
			FormatLogger.setLoggers(new FormatLogger[3]);
	}

	public Dictionary getSelectorsDictionary() {
		return this.selectorsDictionary;
	}

	public void setSelectorsDictionary(Dictionary selectorsDictionary) {
		this.selectorsDictionary = selectorsDictionary;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Long getOverdraftCount() {
		return this.overdraftCount;
	}

	/**
	 * Gives milliseconds remaining rather than a Date; see returnExpiry.
	 */
	public Long getExpiry() {
		return returnExpiry(this.expiry);
	}

	public Date getIssued() {
		return this.issued;
	}

	public String getType() {
		return returnEmptyifNull(this.type);
	}

	public String getIssuer() {
		return returnEmptyifNull(this.issuer);
	}

	public String getNotice() {
		return returnEmptyifNull(this.notice);
	}

	public String getName() {
		return returnEmptyifNull(this.featureName);
	}

	public String getVersion() {
		return returnEmptyifNull(this.version);
	}

	public String getFeatureId() {
		return returnEmptyifNull(this.featureId);
	}

	public Long getCount() {
		return this.featureCount;
	}

	public String getVendor() {
		return returnEmptyifNull(this.vendor);
	}

	public String getVendorString() {
		return returnEmptyifNull(this.vendorString);
	}

	public Long getUsed() {
		return this.used;
	}

	private String returnEmptyifNull(String str) {
		if (null != str)
			return str;
		return "";
	}

	/**
	 * A null date maps to 0, and a date that TimestampFormatter treats as permanent maps to
	 * Long.MAX_VALUE. Otherwise the result is expiry minus now: an expiry 5000 ms ahead gives
	 * 5000, and a past expiry gives a negative number.
	 */
	private Long returnExpiry(Date d) {
		if (null != d) {
			if (TimestampFormatter.isPermanent(d)) {
				return Long.MAX_VALUE;
			}
			final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
			long valueInMillis = (d.getTime() - calendar.getTimeInMillis());
			return valueInMillis;
		}
		return 0L;
	}

	private static int guard;

	public static void setGuard(final int guard) {
		CheckoutGlsFeature.guard = guard;
	}

	public static int getGuard() {
		return guard;
	}

	/**
	 * Callers treat any nonzero result as the signal to take their early-return or logger-reset
	 * path.
	 */
	public static int guardCode() {
		if (0 == getGuard()) {
			return 17;
		}
		return 0;
	}
}
