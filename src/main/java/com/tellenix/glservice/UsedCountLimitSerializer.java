package com.tellenix.glservice;

/**
 * Serializes the used-count limit of a feature slice: the number, or "unlimited" for the limit
 * Long.MAX_VALUE that stands for no limit.
 */
public class UsedCountLimitSerializer extends OverdraftCountSerializer {

    public UsedCountLimitSerializer() {
        super("unlimited");
    }
}
