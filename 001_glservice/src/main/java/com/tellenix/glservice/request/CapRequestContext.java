package com.tellenix.glservice.request;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.List;

/**
 * What the licensing steps read of a client's capability request: the operation, the features
 * asked for, the correlation id, the feature selectors and the borrow interval.
 */
public interface CapRequestContext {

    SharedConstants.RequestOperation getRequestOperation();

    List<FeatureInfo> getDesiredFeatures();

    String getCorrelationId();

    Dictionary getFeatureSelectorDictionary();

    /**
     * @return the borrow interval asked for, in units of {@link #getBorrowGranularity()}
     */
    int getBorrowInterval();

    SharedConstants.ExpirationUnits getBorrowGranularity();
}
