/*
 * Records how one requested feature, given by name, version and count, was resolved against stored
 * features. Matching stored features are bound in as entries, and callers set failure flags that
 * the report methods later turn into status calls on an outcome object. Instances are built from a
 * desired license, from feature info or from plain values, all through one private constructor
 * that fixes the unlimited flag. After binding, sortEntries orders the entries, which decides the
 * entry isMetered reads. Equality and hashing use only name, version and count, so results with
 * different entries or flags compare equal.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.licensing.DesiredLicense;
import com.tellenix.glservice.interfaces.licensing.FeatureHolder;
import com.tellenix.glservice.interfaces.licensing.FeatureState;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.licensing.LicensingResult;
import com.tellenix.glservice.interfaces.licensing.ReservationOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class LicensedFeature2 implements LicensingResult, FeatureState {
  
  private String name;
  private String version;
  private long count;
  private List<Long> counts;
  private final List<FeatureHolder> entries = new ArrayList<>();
  private boolean notStarted;
  private boolean expired;
  private boolean notReusable;
  private boolean notAvailable;
  private boolean invalidServerHostId;
  private final boolean unlimited;
  private boolean filtered;
  private boolean partial;
  private boolean concurrentFeatureReturn;
  private static String[] configStrings;

  // decodes the labels used by toString(); each block holds encoded segments,
  // every segment after the first one preceded by its length
  static {
    // The array is sized for thirteen labels, matching the indices 0 to 12 that toString reads.
    String[] decoded = new String[13];
    int next = 0;
    // Runs before labels is assigned, so configStrings starts as a two-slot array with no slots
    // filled.
    setConfigStrings(new String[2]);
    String[] blocks = { "", "" };
    int[] firstLengths = { 14, 17 };
    // Each block has its own mode, which is XORed with a key that cycles over seven positions
    // within a segment.
    int[] modes = { 110, 25 };
    for (int block = 0; block < blocks.length; block++) {
      // A block with no data contributes no segments.
      if (blocks[block].isEmpty()) continue;
      String data = blocks[block];
      int length = data.length();
      int segmentLength = firstLengths[block];
      // pos starts at -1 because the loop increments it before each read. That increment also
      // steps past the length character, so a first segment of 14 chars spans 0 to 13, its length
      // char sits at 14, and the next segment starts at 15.
      int pos = -1;
      do {
        pos++;
        char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
        for (int k = 0; k < chars.length; k++) {
          int key;
          switch (k % 7) {
            case 0:
              key = 45;
              break;
            case 1:
              key = 13;
              break;
            case 2:
              key = 55;
              break;
            case 3:
              key = 35;
              break;
            case 4:
              key = 39;
              break;
            case 5:
              key = 55;
              break;
            default:
              key = 59;
              break;
          }
          // XOR with the same key undoes itself, so applying this step twice restores the input
          // character.
          chars[k] = (char) (chars[k] ^ (modes[block] ^ key));
        }
        decoded[next++] = new String(chars).intern();
        pos += segmentLength;
        if (pos < length) {
          // The next segment length is the numeric value of this char, not a parsed digit.
          segmentLength = data.charAt(pos);
        }
      } while (pos < length);
    }
    // labels is final and declared further down; this is its only assignment.
    labels = decoded;
  }
  
  public LicensedFeature2(DesiredLicense desired) {
    // A desired license supplies its own count list, which the private constructor keeps unless it
    // is null.
    this(desired.getName(), desired.getVersion(), desired.getCount(), desired.getCounts(), desired.isPartial());
  }
  
  public LicensedFeature2(FeatureInfo finfo) {
    // FeatureInfo gives no count list, so the constructor builds one holding only the long count.
    this(finfo.getName(), finfo.getVersion(), finfo.getLongCount(), null, finfo.getPartial());
  }
  
  public LicensedFeature2(String name, String version, long count) {
    this(name, version, count, null, false);
  }
  
  private LicensedFeature2(String name, String version, long count, List<Long> counts, boolean partial) {
    this.name = name;
    this.version = version;
    this.count = count;
    this.partial = partial;
    
    // With no list given, counts becomes a one-element list of count, e.g. count 5 gives [5], so
    // construction never leaves counts null.
    if (counts == null) {
      counts = new ArrayList<>();
      counts.add(count);
    }
    this.counts = counts;
    // The flag is fixed here from the starting count: -1 gives true, 0 or 5 gives false, and later
    // setCount calls do not change it.
    unlimited = count < 0 ? true : false;
  }

  @Override
  public String getFeatureName() {
    return name;
  }

  @Override
  public String getFeatureVersion() {
    return version;
  }
  
  /**
   * Returns the held list itself, so changes made by callers are seen by this object.
   */
  public List<Long> getCounts() {
    return counts;
  }

  /**
   * Only count changes; counts and the unlimited flag keep their construction values.
   */
  public void setCount(long count) {
    this.count = count;
  }
  
  @Override
  public long getCount() {
    return count;
  }
  
  @Override 
  public List<FeatureHolder> getEntries() {
    // Returns the live list that bindFeature appends to and sortEntries reorders.
    return entries;
  }
  
  /**
   * Each set flag reports its status in the order not-available, not-started, expired, host-id
   * mismatch, filtered. Version-not-found is then reported on every call, after any of these, and
   * the outcome object decides how several statuses combine.
   */
  public void reportCheckoutStatus(LicensingOutcome lo) {
    
    if (isNotAvailable()) {
      lo.setStatus(this, SharedConstants.PropStatusCode.FEATURE_NOT_AVAILABLE);
    }
    if (isNotStarted()) {
      lo.setStatus(this, SharedConstants.PropStatusCode.FEATURE_NOT_STARTED);
    }
    if (isExpired()) {
      lo.setStatus(this, SharedConstants.PropStatusCode.FEATURE_EXPIRED);
    }
    if (isInvalidServerHostId()) {
      lo.setStatus(this, SharedConstants.PropStatusCode.FEATURE_SERVER_HOST_ID_MISMATCH);
    }
    if (isFiltered()) {
      lo.setStatus(this, SharedConstants.PropStatusCode.FEATURE_REJECTED_BY_CHECKOUT_FILTER);
    }
    lo.setStatus(this, SharedConstants.PropStatusCode.FEATURE_VERSION_NOT_FOUND);
  }
  
  /**
   * Uses return-specific codes; not-started, expired and not-reusable go through the outcome's
   * dedicated methods with the client, and a concurrent return is reported before the final
   * version-not-found status that every call sends.
   */
  public void reportReturnStatus(GlsClient client, LicensingOutcome lo) {
    if (isNotAvailable()) {
      lo.setStatus(this, SharedConstants.PropStatusCode.RETURN_FEATURE_NOT_AVAILABLE);
    }
    if (isNotStarted()) {
      lo.returnNotStarted(client, this);
    }
    if (isExpired()) {
      lo.returnExpired(client, this);
    }
    if (isNotReusable()) {
      lo.returnNotReusable(client, this);
    }
    if (isInvalidServerHostId()) {
      lo.setStatus(this, SharedConstants.PropStatusCode.FEATURE_SERVER_HOST_ID_MISMATCH);
    }
    if (isFiltered()) {
      lo.setStatus(this, SharedConstants.PropStatusCode.FEATURE_REJECTED_BY_CHECKOUT_FILTER);
    }
    if (isConcurrentFeatureReturn()) {
      lo.concurrentReturn(this);
    }
    lo.setStatus(this, SharedConstants.PropStatusCode.RETURN_FEATURE_VERSION_NOT_FOUND);
  }

  @Override
  public void reportReservation(GlsReservationEntry re, ReservationOutcome ro) {
    if (isNotAvailable()) {
      ro.setFeatureNotFound(re);
    }
    if (isNotStarted()) {
      ro.setFeatureNotStarted(re);
    }
    if (isExpired()) {
      ro.setFeatureExpired(re);
    }
    if (isInvalidServerHostId()) {
      ro.setFeatureInvalidServerHostId(re);
    }

    ro.setFeatureVersionNotFound(re);
  }

  @Override
  public boolean isEntriesEmpty() {
    return entries.isEmpty();
  }

  public boolean isMetered() {
    // Reads only the first entry, so the result depends on entry order; with no entries it is
    // false.
    return isEntriesEmpty() ? false : entries.get(0).getFeature().isMetered();
  }

  @Override
  public void bindFeature(GlsFeature glsFeature, Feature feature) {
    // Each call appends a new wrapper, so binding the same pair twice yields two entries.
    entries.add(new LicensedFeatureImpl(glsFeature, feature));
  }

  /**
   * Package-level static access to the final unlimited flag.
   */
  static boolean unlimitedOf(LicensedFeature2 lf2) {
    return lf2.unlimited;
  }
  
  public void sortEntries() {
    // Sorts in place with a comparator built from this feature, which changes the entry isMetered
    // reads.
    Collections.sort(entries, new FeatureComparator(this));
  }
  
  private boolean isNotStarted() {
    return notStarted;
  }

  public void setNotStarted(boolean notStarted) {
    this.notStarted = notStarted;
  }
  
  private boolean isExpired() {
    return expired;
  }

  public void setExpired(boolean featureExpired) {
    this.expired = featureExpired;
  }

  public boolean isReusable() {
    // Inverse of notReusable, so a new object counts as reusable until setNotReusable(true) is
    // called.
    return !isNotReusable();
  }
  
  private boolean isNotReusable() {
    return notReusable;
  }
  
  public void setNotReusable(boolean notReusable) {
    this.notReusable = notReusable;
  }

  private boolean isNotAvailable() {
    return notAvailable;
  }

  public void setNotAvailable(boolean notAvailable) {
    this.notAvailable= notAvailable;
  }
  
  private boolean isInvalidServerHostId() {
    return invalidServerHostId;
  }
  
  public void setInvalidServerHostId(boolean invalidServerHostId) {
    this.invalidServerHostId = invalidServerHostId;
  }
  
  public boolean isUnlimited() {
    return unlimited;
  }
  
  @Override
  public void setEvaluated(boolean isFiltered) {
    this.filtered = isFiltered;
  }

  public boolean isFiltered() {
    return filtered;
  }
  
  public void setPartial(boolean isPartial) {
    this.partial = isPartial;
  }

  public boolean isPartial() {
    return partial;
  }

  @Override
  public boolean equals(Object obj) {
    // Any LicensingResult may compare equal, e.g. another implementation with the same name,
    // version and count, whatever its entries or flags.
    if (obj instanceof LicensingResult) {
      final LicensingResult other = (LicensingResult) obj;
      return (other.getCount() == getCount()
          && other.getFeatureVersion().equals(getFeatureVersion())
          && other.getFeatureName().equals(getFeatureName()));
    }
    return false;
  }
  
  public boolean isConcurrentFeatureReturn() {
    return concurrentFeatureReturn;
  }

  public void setConcurrentFeatureReturn(boolean concurrentFeatureReturn) {
    this.concurrentFeatureReturn = concurrentFeatureReturn;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields equals compares, so equal objects hash alike.
    return Objects.hash(count, name, version);
  }
  
  @Override
  public String toString() {
    // Labels and values alternate, with labels[2] before name, labels[12] before version and
    // labels[3] before count, so label indices do not follow field order.
    return new StringBuilder().append(labels[2]).append(name).append(labels[12]).append(version).append(labels[3]).append(count).append(labels[9])
        .append(Arrays.toString(entries.toArray())).append(labels[5]).append(notStarted).append(labels[11]).append(expired).append(labels[0])
        .append(notReusable).append(labels[1]).append(notAvailable).append(labels[8]).append(invalidServerHostId).append(labels[10]).append(unlimited).append(labels[6])
        .append(filtered).append(labels[4]).append(partial).append(labels[7]).append(isConcurrentFeatureReturn()).append("").toString();
  }

  /**
   * Replaces the array shared by all instances; the static initializer sets it first.
   */
  public static void setConfigStrings(String[] a) {
    configStrings = a;
  }

  public static String[] getConfigStrings() {
    return configStrings;
  }
  
  private static final String[] labels;
}
