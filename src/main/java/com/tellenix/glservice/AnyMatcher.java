package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The matcher clause of a rule that applies to every host.
 */
class AnyMatcher extends ModelNodes.MatcherClause {

    @Override
    public boolean matches(HostMatchCriteria ruleParameters) {
        return true;
    }

    @JsonIgnore
    @Override
    public String getId() {
        return AnyMatcher.class.getSimpleName();
    }
}
