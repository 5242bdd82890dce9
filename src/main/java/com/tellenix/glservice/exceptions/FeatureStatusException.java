/*
 * Checked exception that carries a status code together with the name and version of the feature
 * it concerns. A catcher can read the three values or call reportOutcome to copy them onto a
 * RequestOutcome.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.glservice.interfaces.RequestOutcome;
import com.tellenix.lm.SharedConstants.PropStatusCode;

public class FeatureStatusException extends Exception {

  private final PropStatusCode reason;
  private final String featureName;
  private final String featureVersion;

  /**
   * super() is called without a message, so getMessage() returns null. The reason, name and
   * version are stored exactly as given, null included.
   */
  public FeatureStatusException(PropStatusCode reason, String featureName,
                                String featureVersion) {

    super();
    this.reason = reason;
    this.featureName = featureName;
    this.featureVersion = featureVersion;
  }

  public PropStatusCode getReason() {
    return reason;
  }

  public String getFeatureName() {
    return featureName;
  }

  public String getFeatureVersion() {
    return featureVersion;
  }

  /**
   * Hands the name, version and reason, in that order, to cr.addFeatureStatus; a null cr throws
   * NullPointerException.
   */
  public void reportOutcome(final RequestOutcome cr) {
    cr.addFeatureStatus(featureName, featureVersion, reason);
  }

}
