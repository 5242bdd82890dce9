package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The count a partition takes of a feature: a number of copies, or a percentage of the feature's
 * count; a default limit stands where the rule gives none.
 */
public class CountLimit extends CountCounter {

    private boolean percentage;

    private boolean defaultLimit;

    public CountLimit() {
    }

    public CountLimit(long count, boolean percentage, boolean defaultLimit) {
        super(count);
        this.percentage = percentage;
        this.defaultLimit = defaultLimit;
    }

    public boolean isPercentage() {
        return percentage;
    }

    /**
     * @return the count as a percentage
     */
    @JsonIgnore
    public int getPercentageValue() {
        return (int) getCount();
    }

    @JsonIgnore
    public boolean isDefault() {
        return defaultLimit;
    }
}
