/*
 * Builds an ordered map of labels describing binding-break settings. It adds the configured break
 * policy first (disabled, hard, soft or grace, with the interval where one applies), then the
 * binding service's current break type, then the break time in UTC if one is recorded. Keys and
 * values come from a static label table decoded once when the class loads.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.interfaces.BindingService;
import com.tellenix.glservice.interfaces.configuration.BindBreakConfiguration;
import com.tellenix.glservice.types.BindingMode;
import com.tellenix.glservice.types.BindingPolicy;
import com.tellenix.lm.SharedConstants.BindingBreakType;
import com.tellenix.lm.binary.Timestamp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BindingDetails extends ApiBase {

  private BindingService binding;
  private BindBreakConfiguration serviceConfig;

  @Autowired
  public void setBinding(BindingService binding) {
    this.binding = binding;
  }

  @Autowired
  public void setServiceConfig(BindBreakConfiguration serviceConfig) {
    this.serviceConfig = serviceConfig;
  }

  protected Map<String, String> describeBinding() {
    final String[] feats = RequestParams.getKeyTable();
    // LinkedHashMap keeps insertion order, so policy entries come first, break type next and time
    // last. A later put under a key already present replaces its value but keeps its original
    // position.
    Map<String, String> bindingBreakDetails = new LinkedHashMap<>();

    BindingPolicy bindPolicy = serviceConfig.getBindBreakPolicy();
    // an absent (hidden) policy is a hard break, as BindingImpl takes it
    if (bindPolicy == null) bindPolicy = new BindingPolicy(BindingMode.HARD.name());
    switch (bindPolicy.getMode()) {
    case DISABLED:
      // A disabled policy returns at once with this single entry, skipping the break type and
      // break time.
      bindingBreakDetails.put(labels[6], labels[0]);
      return bindingBreakDetails;
    case HARD:
      bindingBreakDetails.put(labels[11], labels[5]);
      if (feats != null) {
        bindingBreakDetails.put(labels[11], labels[8]);
        bindingBreakDetails.put(labels[11],
            bindPolicy.getInterval().toString() + labels[9]);
      }
      break;
    case SOFT:
      bindingBreakDetails.put(labels[11], labels[8]);
      if (feats != null)
        bindingBreakDetails.put(labels[11],
            bindPolicy.getInterval().toString() + labels[9]);
      break;
    case GRACE:
      // For a grace policy the value is the text of the policy interval followed by labels[9].
      bindingBreakDetails.put(labels[11],
          bindPolicy.getInterval().toString() + labels[9]);
      break;
    default:
      break;
    }
    // A break type other than SOFT, HARD and NO adds no entry.
    BindingBreakType bbt = binding.getBindingBreakType();
    switch (bbt) {
    case SOFT:
      bindingBreakDetails.put(labels[3], labels[4]);
      if (feats != null) {
        bindingBreakDetails.put(labels[7], labels[1]);
        bindingBreakDetails.put(labels[7], labels[2]);
      }
      break;
    case HARD:
      bindingBreakDetails.put(labels[7], labels[1]);
      if (feats != null)
        bindingBreakDetails.put(labels[7], labels[2]);
      break;
    case NO:
      bindingBreakDetails.put(labels[7], labels[2]);
      break;
    default:
      break;
    }
    // With no recorded break time, no time entry is added. Otherwise the time is converted to a
    // Date and formatted in UTC with the pattern in labels[12].
    Timestamp tstamp = binding.getBreakTime();
    if (null != tstamp)
      bindingBreakDetails.put(labels[10],
          DateFormatUtils.formatUTC(tstamp.toDate(), labels[12]));
    return bindingBreakDetails;
  }

  private static final String[] labels;
  // Decodes the label table from two length-prefixed, xor-encoded parts.
  static {
    // Thirteen entries are read from two encoded parts. When the first part runs out, the loop
    // moves to the second part with a fresh starting length and keeps filling s.
    String[] s = new String[13];
    int n = 0;

    String str = "";
    char chunk = 8;
    int start = -1;
    boolean secondPart = false;

    if (str.isEmpty()) java.util.Arrays.fill(s, ""); else
    while (true) {
      start++;

      char[] carray = str.substring(start, start + chunk).toCharArray();
      char a = 126;
      // Each character is xored with a combined with one of seven values chosen by its position
      // modulo 7.
      for (int k = 0, carrayLength = carray.length; k < carrayLength; ++k) {
        int r = 0;
        switch (k % 7) {
        case 0:
          r = 104;
          break;
        case 1:
          r = 96;
          break;
        case 2:
          r = 52;
          break;
        case 3:
          r = 27;
          break;
        case 4:
          r = 23;
          break;
        case 5:
          r = 109;
          break;
        default:
          r = 115;
        }
        carray[k] ^= a ^ r;
      }

      s[n++] = new String(carray).intern();

      if ((start += chunk) < str.length()) {
        chunk = str.charAt(start);
      } else if (!secondPart) {
        str = "";
        chunk = 13;
        start = -1;
        secondPart = true;
      } else {
        break;
      }
    }
    labels = s;
  }

}
