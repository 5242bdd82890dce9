package com.tellenix.glservice.licensing;

import com.tellenix.glservice.conversions.DateChecks;
import com.tellenix.glservice.interfaces.configuration.LicensingConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.Date;
import java.util.Optional;

import org.springframework.util.Assert;

/**
 * Calculates license expiry times.
 */
public class LicenseExpiryCalculator {

  private static final FormatLogger logger = FormatLogger.getLogger(LicenseExpiryCalculator.class);

  private final LicensingConfiguration configuration;
  private final Date updateTime;

  // cache times containing intervals added to update time
  private final Timestamp intervalExpiry; // update time + configured interval

  private final Timestamp borrowIntervalExpiry; // update time + server borrow interval
  private final Timestamp requestBorrowExpiry; // update time + requester borrow interval

  // latest expiry handed out so far
  private Timestamp latestExpiry;

  private Timestamp cachedMaxExpiry;  // update time + undo interval

  private int intervalSeconds;
  private int renewalPercent;
  private int requestBorrowSeconds;
  private int borrowIntervalMax;

  // smallest renewal interval computed so far
  private int minRenewalSeconds = Integer.MAX_VALUE;

  private int undoSeconds = Integer.MAX_VALUE;

  private ChronoUnit expirationUnit = ChronoUnit.SECONDS;
  private ChronoUnit requestUnit = ChronoUnit.SECONDS;

  // zone used when the configured default timezone matches
  private final static ZoneId defaultTimezone;

  // zone used for the time arithmetic
  private final ZoneId zone;

  // previous client expiry, set by the caller
  private Timestamp previousClientExpiry;

  private static boolean enabled = true;

  public static void setEnabled(boolean e) {
    enabled = e;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static boolean isDisabled() {
    return enabled == false;
  }

  /**
   * Constructor. Parameters are saved for reuse and the interval based expiry
   * times are computed once.
   *
   * @param config Expiration related configuration
   * @param reqUpdateTime Now
   * @param instance Instance settings to override the global configuration
   * @param requestBorrow Borrow period requested for all features
   * @param requestGranularity (Optional) Resolution of requested borrow period: seconds, minutes, etc.
   */
  public LicenseExpiryCalculator(final LicensingConfiguration config, final Date reqUpdateTime,
    final GlsServerInstance instance, final int requestBorrow, final SharedConstants.ExpirationUnits requestGranularity) {

    Assert.noNullElements(new Object[]{reqUpdateTime, instance, config},
      messages[3]);

    this.configuration = config;

    // an absent timezone setting (its name is hidden) matches nothing
    final String timezone = config.getDefaultTimezone(instance);
    this.zone = timezone != null && timezone.equalsIgnoreCase(messages[2]) ? defaultTimezone : ZoneId.systemDefault();

    this.updateTime = reqUpdateTime;
    this.latestExpiry = new Timestamp(this.updateTime, SharedConstants.PropTimeUnits.MILLISECONDS);

    // Can define expiration interval in various time units:
    loadSettings(instance, requestBorrow, requestGranularity);

    // Prepare caching of this time:
    intervalExpiry = computeIntervalExpiry();
    borrowIntervalExpiry = computeBorrowExpiry();
    requestBorrowExpiry = computeRequestBorrowExpiry();
  }

  /**
   * Returns the earliest of the limits on the expiry of a concurrent feature,
   * and records it as latest expiry and for the minimum renewal interval.
   * For a non-concurrent feature only the undo interval is applied.
   *
   * @param featureExpiryDate Expiry date of the feature, may be null
   * @param featureRenewalInterval Renewal setting of the feature; the configured renewal percent is used when null
   * @param isConcurrentFeature Whether the feature is concurrent
   * @param undoInterval Undo interval in seconds, applied for non-concurrent features
   * @param featureBorrowInterval (Optional) Borrow period of the feature in seconds
   * @return Expiry of a concurrent feature, empty otherwise
   */
  public Optional<Timestamp> computeExpiry(final Date featureExpiryDate, final Integer featureRenewalInterval, final boolean isConcurrentFeature,
    final int undoInterval, final Integer featureBorrowInterval) {
    Timestamp t;
    if (isConcurrentFeature == false) {
      applyUndo(undoInterval);
      return Optional.empty();
    } else {
      Timestamp featureExpiry = expiryFromDate(featureExpiryDate, featureBorrowInterval);

      if ((featureBorrowInterval != null) && (featureBorrowInterval.intValue() > 0)) {
        // feature borrow requested:
        t = Timestamp.min(featureExpiry, requestBorrowExpiry, borrowIntervalExpiry);
      } else {
        // no feature borrow:
        t = Timestamp.min(featureExpiry, intervalExpiry, requestBorrowExpiry, borrowIntervalExpiry);
      }

      updateMinRenewal(featureRenewalInterval, t);
      raiseLatestExpiry(t);

      return Optional.ofNullable(t);
    }
  }

  // cache time containing interval added to update time
  // called in constructor only
  /**
   * Gets the order in which slices are used: while ranking by expiry is enabled, the slices
   * whose feature expires first come first (permanent ones last); otherwise no order.
   *
   * @return the slice order, or null
   */
  public Comparator<GlsFeatureSlice> getExpiryPolicy() {
    return isEnabled()
        ? Comparator.comparing(GlsFeatureSlice::getFeatureExpiry, Comparator.nullsLast(Comparator.naturalOrder()))
        : null;
  }

  private Timestamp computeIntervalExpiry() {
    if (intervalExpiry == null) {
      if (intervalSeconds == 0) {
        return Timestamp.permanent(SharedConstants.PropTimeUnits.MILLISECONDS);
      } else {
        ZonedDateTime ut = ZonedDateTime.ofInstant(this.updateTime.toInstant(), this.zone);
        ZonedDateTime add = ut.plus(intervalSeconds, ChronoUnit.SECONDS);
        add = truncateToUnit(add, expirationUnit);
        final Instant adjI = add.toInstant();
        return new Timestamp(adjI.toEpochMilli(), SharedConstants.PropTimeUnits.MILLISECONDS);
      }
    } else {
      return intervalExpiry;
    }
  }

  private Timestamp computeBorrowExpiry() {
    if (borrowIntervalExpiry == null) {
      if (borrowIntervalMax == 0) {
        return Timestamp.permanent(SharedConstants.PropTimeUnits.MILLISECONDS);
      } else {
        ZonedDateTime ut = ZonedDateTime.ofInstant(this.updateTime.toInstant(), this.zone);
        ZonedDateTime add = ut.plus(borrowIntervalMax, ChronoUnit.SECONDS);
        add = truncateToUnit(add, expirationUnit);
        final long ep = add.toInstant().toEpochMilli();
        return new Timestamp(ep, SharedConstants.PropTimeUnits.MILLISECONDS);
      }
    } else {
      return borrowIntervalExpiry;
    }
  }

  private Timestamp computeRequestBorrowExpiry() {
    if (requestBorrowSeconds != 0) {
      Timestamp t;

      ZonedDateTime ut = ZonedDateTime.ofInstant(this.updateTime.toInstant(), this.zone);
      ZonedDateTime add = ut.plus(requestBorrowSeconds, ChronoUnit.SECONDS);
      add = truncateToUnit(add, this.requestUnit);
      final long ep = add.toInstant().toEpochMilli();
      t = new Timestamp(ep, SharedConstants.PropTimeUnits.MILLISECONDS);

      return t;
    } else {
      return Timestamp.permanent(SharedConstants.PropTimeUnits.MILLISECONDS);
    }
  }

  /**
   * Calculates the expiry from the feature's expiry date, limited by the
   * feature's borrow period when one is given. The borrow period is added to
   * the update time and rounded up to the end of the expiration unit.
   *
   * @param featureExpiryDate Maximum allowed date/time
   * @param borrowUsedSeconds (Optional) Borrow period requested for this feature
   * @return Expiry timestamp, or null when no expiry date is given
   */
  private Timestamp expiryFromDate(final Date featureExpiryDate, final Integer borrowUsedSeconds) {
    ZonedDateTime borrowExpiry = null;

    // requested time
    if ((borrowUsedSeconds != null) && (borrowUsedSeconds > 0)) {
      ZonedDateTime ut = ZonedDateTime.ofInstant(this.updateTime.toInstant(), this.zone);
      final long secsToAdd = borrowUsedSeconds;
      ZonedDateTime add = ut.plus(secsToAdd, ChronoUnit.SECONDS);
      borrowExpiry = truncateToUnit(add, this.expirationUnit);
    }

    // date time
    if (null != featureExpiryDate) {
      Timestamp dateExpiry;
      if (DateChecks.isPermanentDate(featureExpiryDate)) {
        dateExpiry = Timestamp.permanent(SharedConstants.PropTimeUnits.MILLISECONDS);
      } else {
        dateExpiry = new Timestamp(featureExpiryDate.getTime(), SharedConstants.PropTimeUnits.MILLISECONDS);
      }

      if (null != borrowExpiry) {
        return Timestamp.min(dateExpiry, new Timestamp(borrowExpiry.toInstant().toEpochMilli(), SharedConstants.PropTimeUnits.MILLISECONDS));
      }
      logger.trace(messages[0] + dateExpiry);
      return dateExpiry;
    }

    return null;
  }

  private void raiseLatestExpiry(final Timestamp t) {
    latestExpiry = Timestamp.max(latestExpiry, t);
  }

  private void applyUndo(int undoUsedSeconds) {
    if (this.undoSeconds > 0) {
      this.undoSeconds = (undoUsedSeconds <= 0) ? 0 : Math.min(undoUsedSeconds, this.undoSeconds);
      this.cachedMaxExpiry = null;
    }
  }

  /**
   * Returns the latest expiry handed out, extended to the update time plus the
   * undo interval when an undo interval was applied.
   *
   * @return Maximum allowed date/time
   */
  public Timestamp getExpiry() {
    Timestamp e;

    if (this.undoSeconds != Integer.MAX_VALUE) {
      // update time incremented by the undo interval
      if (this.cachedMaxExpiry == null) {
        ZonedDateTime ut = ZonedDateTime.ofInstant(this.updateTime.toInstant(), this.zone);
        ZonedDateTime add = ut.plus(undoSeconds, ChronoUnit.SECONDS);
        this.cachedMaxExpiry = new Timestamp(add.toInstant().toEpochMilli(), SharedConstants.PropTimeUnits.MILLISECONDS);
      }
      e = Timestamp.max(this.latestExpiry, this.cachedMaxExpiry);
    } else {
      e = this.latestExpiry;
    }
    return e;
  }

  /**
   * Extract the required settings from the global configuration and any instance
   * overrides.
   *
   * @param instance to get settings for
   * @param requestedBorrowSeconds requested borrow period in seconds
   * @param requestedBorrowGranularity (Optional) resolution of the requested borrow period
   */
  private void loadSettings(final GlsServerInstance instance, final int requestedBorrowSeconds, final SharedConstants.ExpirationUnits requestedBorrowGranularity) {
    this.intervalSeconds = this.configuration.getExpirationInterval(instance);

    this.borrowIntervalMax = this.configuration.getBorrowIntervalMax(instance);

    // time unit bracket
    SharedConstants.ExpirationUnits t2 = this.configuration.getExpirationUnits(instance);
    if (t2 != null) {
      this.expirationUnit = toChronoUnit(t2);
    }

    this.renewalPercent = this.configuration.getRenewalPercent(instance);
    this.requestBorrowSeconds = requestedBorrowSeconds;
    this.requestUnit = (requestedBorrowGranularity == null) ? this.expirationUnit : toChronoUnit(requestedBorrowGranularity);
  }

  /**
   * Update the minimum renewal interval: the given percent of the time left
   * until the computed expiry.
   *
   * @param requestedRenewalSeconds Renewal setting of the feature; the configured renewal percent is used when null
   * @param result Computed expiry
   */
  private void updateMinRenewal(final Integer requestedRenewalSeconds, final Timestamp result) {
    if ((this.minRenewalSeconds > 0)
      && ((this.requestBorrowSeconds != 0) || !this.intervalExpiry.isPermanent())) {
      // get number of seconds into the future by computing current date time
      LocalDateTime ld = LocalDateTime.ofInstant(Instant.now(), zone);
      ZonedDateTime zd = ld.atZone(zone);
      long nowSecs = zd.toEpochSecond();
      int remaining = Math.round((result.getSeconds() - nowSecs) * ((requestedRenewalSeconds == null) ? (float) this.renewalPercent : (float) requestedRenewalSeconds) / 100.0f);
      this.minRenewalSeconds = Math.min(this.minRenewalSeconds, remaining);
    }
  }

  private ChronoUnit toChronoUnit(SharedConstants.ExpirationUnits expirationUnitType) {
    switch (expirationUnitType) {
      case DAY:
        return ChronoUnit.DAYS;
      case HOUR:
        return ChronoUnit.HOURS;
      case MINUTE:
        return ChronoUnit.MINUTES;
      default:
        return ChronoUnit.SECONDS;
    }
  }

  /**
   * Returns the update time plus the requested borrow period, or a permanent
   * timestamp when no borrow period was requested.
   *
   * @return Requested borrow expiry
   */
  public Timestamp getRequestBorrowExpiry() {
    return requestBorrowExpiry;

  }

  public ChronoUnit getExpirationUnit() {
    return expirationUnit;
  }

  public ChronoUnit getRequestUnit() {
    return requestUnit;
  }

  public int getMinRenewalSeconds() {
    return minRenewalSeconds;
  }

  // rounds up to the last second of the given unit
  private ZonedDateTime truncateToUnit(final ZonedDateTime z, final ChronoUnit fields) {
    ZonedDateTime z2 = z;

    switch (fields) {
      default:
        // do nothing
        break;
      case DAYS:
        z2 = z2.withHour(23);
      case HOURS:
        z2 = z2.withMinute(59);
      case MINUTES:
        z2 = z2.withSecond(59);
        z2 = z2.withNano(0);
        break;
    }
    return z2;
  }

  @Override
  public String toString() {
    return "";
  }

  public void setPreviousClientExpiry(final Timestamp previousClientExpiry) {
    this.previousClientExpiry = previousClientExpiry;
  }

  public Timestamp getPreviousClientExpiry() {
    return this.previousClientExpiry;
  }

  private static final String[] messages;

  static {
    String[] parts = new String[4];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    setEnabled(true);
    char partLength = '\u0019';
    int position = -1;
    int key = 114;
    boolean lastBlock = false;
    if (packedLength > 0)
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + partLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int num;
        switch (i % 7) {
          case 0:
            num = 112;
            break;
          case 1:
            num = 36;
            break;
          case 2:
            num = 71;
            break;
          case 3:
            num = 116;
            break;
          case 4:
            num = 13;
            break;
          case 5:
            num = 49;
            break;
          default:
            num = 32;
            break;
        }
        chars[i] = (char) (chars[i] ^ (key ^ num));
      }
      parts[count++] = new String(chars).intern();
      position += partLength;
      if (position < packedLength) {
        partLength = packed.charAt(position);
        continue;
      }
      if (lastBlock) {
        break;
      }
      // continue with the second block, decoded with another key
      packed = "";
      packedLength = packed.length();
      partLength = '\u0003';
      position = -1;
      key = 56;
      lastBlock = true;
    }

    messages = parts;
    defaultTimezone = messages[1] == null ? null : ZoneId.of(messages[1]);
  }
}
