package com.tellenix.glservice;

import com.tellenix.glservice.logging.FormatLogger;

/**
 * What the licensing model's rules share: the logger they write to and the default rule.
 */
public final class CacheRegistry {

    /** Logger of the rules. */
    private static final FormatLogger log = FormatLogger.getLogger(CacheRegistry.class);

    private CacheRegistry() {
    }

    /**
     * @return the logger of the rules
     */
    public static FormatLogger logger() {
        return log;
    }

    /**
     * @return the rule a model ends with: every host is allowed, with no partition of its own
     */
    public static LicenseRule createDefaultRule() {
        return new LicenseRule(new AnyMatcher(), RuleAction.ALLOW, new PartitionFeatureSet());
    }
}
