/*
 * Bundles the server instance, client and reservation persistence records of one client
 * reservation as public final fields, and renders them as text using a static label table built
 * once at class load. The class also keeps a static array shared by every instance, which
 * construction may replace depending on FeatureEntry's shared value and which toString checks
 * before updating that shared value.
 */
package com.tellenix.glservice.licensing.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.licensing.FeatureEntry;
import com.tellenix.glservice.logging.LogFormatter;

import java.util.Objects;

/**
 * Contains the persistence records of a client reservation.
 */
public class ReservationRecord {
  final public GlsServerInstance serverInstance;
  /**
   * Filled from the constructor's oldClientRecord argument.
   */
  final public GlsClient client;
  final public GlsReservation reservation;

  /**
   * Replaced by the constructor and the public setter; when it is non-null, toString writes to
   * FeatureEntry's shared value.
   */
  private static String[] cachedStrings;

  private static final String[] labels;

  static {
    setCachedStrings(null);
    labels = getLabels();
  }

  // Decodes the label strings used by toString().
  private static String[] getLabels() {
    final String x = "";
    String[] xs = new String[3];
    int xxx = 0;
    int len = x.length();
    int inc = 14;
    int i = -1;
    if (len == 0) return xs;
    // Each pass XORs every char of one chunk with a key chosen by its position modulo 7, interns
    // the result into the next slot, then reads the char after the chunk as the next chunk's
    // length.
    while (true) {
      i++;
      char[] xxs = x.substring(i, i + inc).toCharArray();
      for (int j = 0; j < xxs.length; j++) {
        int key;
        switch (j % 7) {
          case 0:
            key = 11;
            break;
          case 1:
            key = 37;
            break;
          case 2:
            key = 121;
            break;
          case 3:
            key = 103;
            break;
          case 4:
            key = 61;
            break;
          case 5:
            key = 90;
            break;
          default:
            key = 85;
            break;
        }
        xxs[j] = (char) (xxs[j] ^ (36 ^ key));
      }
      xs[xxx++] = new String(xxs).intern();
      if ((i += inc) < len) {
        inc = x.charAt(i);
        continue;
      }
      return xs;
    }
  }

  public ReservationRecord(GlsServerInstance instance, GlsReservation reservation, GlsClient oldClientRecord) {
    this.serverInstance = instance;
    this.client = oldClientRecord;
    this.reservation = reservation;
    // With no shared value present, every construction swaps in a fresh four-slot array for all
    // instances.
    if (FeatureEntry.getSharedValue() == null) {
      setCachedStrings(new String[4]);
    }
  }

  @Override
  public String toString() {
    // Read before the text is built, so the cache state at call time decides the write below.
    String[] cached = getCachedStrings();
    // Labels are appended in the order 2, 0, 1, and Objects.toString turns a null client or
    // reservation into "null".
    String text = new StringBuilder()
        .append(ReservationRecord.labels[2]).append(Objects.toString(client))
        .append(labels[0]).append(Objects.toString(reservation))
        .append(labels[1]).append(LogFormatter.format(serverInstance))
        .toString();
    if (cached != null) {
      FeatureEntry.setSharedValue("");
    }
    return text;
  }

  /**
   * Setting null stops toString from changing FeatureEntry's shared value.
   */
  public static void setCachedStrings(String[] cachedStrings) {
    ReservationRecord.cachedStrings = cachedStrings;
  }

  public static String[] getCachedStrings() {
    return cachedStrings;
  }
}
