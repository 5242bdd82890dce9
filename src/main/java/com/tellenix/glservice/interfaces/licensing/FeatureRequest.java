package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.lm.binary.Dictionary;

/**
 * A request for a given license.
 */
public interface FeatureRequest {

    /**
     * Get the name of the request feature
     *
     * @return Feature name
     */
    public String getFeatureName();


    /**
     * Get the version option string from the request.
     *
     * @return The specified feature version
     */
    public String getVersion();


    /**
     * The number of feature count requested.
     * @return Count requested
     */
    public long getCount();
    public void setCount(long count);

    /**
     * Get the feature terms of this request.
     */
    public Dictionary getDictionary();
    public void setDictionary(Dictionary terms);

    public boolean isRequested();
    public void setRequested(boolean requested);
}
