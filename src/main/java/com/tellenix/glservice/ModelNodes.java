package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The nodes of a licensing model that the rule scripts are parsed into.
 */
public final class ModelNodes {

    private ModelNodes() {
    }

    /**
     * A condition of a rule on the host that sends a request: it matches the host's ids, name,
     * type or parameters, or joins other clauses.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    public abstract static class MatcherClause extends ConfigElement {

        /**
         * @param ruleParameters the host to test
         * @return true if the host meets the clause
         */
        public abstract boolean matches(HostMatchCriteria ruleParameters);

        /**
         * @return the clause as it reads in a rule, for logging
         */
        public abstract String getId();
    }

    /**
     * The state the rule actions share while rules are parsed and applied.
     */
    public static final class OnRuleAction {

        /** Shared flags; null until set. */
        private static String[] flags;

        private OnRuleAction() {
        }

        public static String[] getFlags() {
            return flags;
        }

        public static void setFlags(String[] newFlags) {
            flags = newFlags;
        }
    }
}
