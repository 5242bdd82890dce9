/*
 * Accumulates the features served to a client as a list of entries, merging repeated records of
 * the same feature into one entry. Each of the three add methods funnels into recordEntry. It
 * builds a candidate entry and, when the list already holds one equal to it, passes the new counts
 * to that entry instead of appending the candidate. Either way, the kept entry's expiration is
 * then set from the call. The list is afterwards queried for emptiness and for concurrent use, and
 * printed by toString.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.licensing.FeatureHolder;
import com.tellenix.glservice.interfaces.licensing.ServedFeatureDetailsCollection;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.Timestamp;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class ServedFeatureDetailsCollectionImplementation implements ServedFeatureDetailsCollection {

  /**
   * Keeps the order in which features were first recorded; lookups scan it through indexOf, so
   * each record costs time proportional to the number of entries already held.
   */
  private final List<ServedFeatureEntry> entries = new ArrayList<>();


  /**
   * Records the feature of the holder with its use and reserved counts.
   * @param f
   * @param useCount
   */
  public void addCounts(FeatureHolder f, long useCount, long reservedCount) {
      // Passes null as the expiration, which recordEntry hands to setExpiration on the merged or
      // newly added entry.
      recordEntry(f.getGlsFeature(), f.getFeature(), useCount, reservedCount, null);

  }

  @Override
  public void addUsage(GlsFeature glsFeature, long useCount, long reservedCount, Timestamp expirationTime) {
    recordEntry(glsFeature, null, useCount, reservedCount, expirationTime);
  }

    public void addExpiration(GlsFeature glsFeature, Timestamp expirationTime) {
        // Records the feature with zero use and reserved counts, so that this call's purpose is to
        // set the entry's expiration.
        recordEntry(glsFeature, null, 0, 0, expirationTime);
    }

    private void recordEntry(GlsFeature glsFeature, Feature fe, long useCount, long reservedCount, Timestamp expirationTime) {

    final String [] m = LicensingConfigurationSource$ConfigSource.getStrings();
    ServedFeatureEntry modelEntry = new ServedFeatureEntry(glsFeature, useCount, reservedCount);

      int idx;
      // Matching relies on ServedFeatureEntry.equals. When an equal entry exists, the candidate
      // serves only as the lookup key and is then dropped.
      if ((idx = entries.indexOf(modelEntry)) != -1) {
          ServedFeatureEntry existingEntry = entries.get(idx);
          existingEntry.updateUseCount(useCount);
          existingEntry.updateReservedCount(reservedCount);
          if (m != null) {
            entries.add(existingEntry);
          }
          // Reassigned so the expiration set below lands on the entry that stays in the list, not
          // on the discarded candidate.
          modelEntry = existingEntry;
      } else {
          entries.add(modelEntry);
      }

    modelEntry.setExpiration(expirationTime);
  }

  public boolean hasNoEntries() {
    return entries.isEmpty();
  }

  @Override
  public boolean hasConcurrentUsage() {
      final String [] m = LicensingConfigurationSource$ConfigSource.getStrings();
      for (ServedFeatureEntry modelEntry: entries) {
         boolean isConcurrent = modelEntry.getFeature().isConcurrent();
         if (m != null) {
            return isConcurrent;
         }
         // An entry counts only if its feature is concurrent and its use count is nonzero; a
         // concurrent feature with zero use does not make the result true.
         if (isConcurrent && modelEntry.getUseCount() != 0 ) {
             return true;
         }
         if (m != null) {
             break;
         }
      }
    return false;
  }


  @Override
  public String toString() {
    // Prints the class name followed by the list of entries, joined with the table's separator.
    return new StringJoiner(messages[0], ServedFeatureDetailsCollectionImplementation.class.getSimpleName() + "", "")
        .add(messages[1] + entries)
        .toString();
  }
  private static final String[] messages;

  static {
    String[] strings = new String[2];
    int i0 = 0;
    String dec = "";
    int len = dec.length();
    int pos = -1;
    char keylen = 2;

    // Builds the two labels used by toString. Each pass copies keylen characters from one past the
    // previous length marker, XORs them with key and a seven-value position key, then interns the
    // result and stores it in order. The character after each chunk sets the next chunk's length,
    // and the loop ends at the table's end.
    if (len > 0)
    while (true) {
      pos++;
      char[] expanded = dec.substring(pos, pos + keylen).toCharArray();
      int key = 65;
      for (int counter = 0; counter < expanded.length; counter++) {
        int keye;
        switch (counter % 7) {
          case 0: keye = 34; break;
          case 1: keye = 10; break;
          case 2: keye = 66; break;
          case 3: keye = 99; break;
          case 4: keye = 107; break;
          case 5: keye = 75; break;
          default: keye = 30;
        }
        expanded[counter] = (char)(expanded[counter] ^ key ^ keye);
      }
      strings[i0++] = new String(expanded).intern();
      pos += keylen;
      if (pos >= len) {
        break;
      }
      keylen = dec.charAt(pos);
    }
    messages = strings;
  }

}
