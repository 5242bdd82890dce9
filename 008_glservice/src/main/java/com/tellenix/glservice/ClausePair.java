package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Two matcher clauses that a host must both meet.
 */
class ClausePair extends ModelNodes.MatcherClause {

    @JsonProperty("first")
    private final ModelNodes.MatcherClause first;

    @JsonProperty("second")
    private final ModelNodes.MatcherClause second;

    @JsonCreator
    ClausePair(@JsonProperty("first") ModelNodes.MatcherClause first,
               @JsonProperty("second") ModelNodes.MatcherClause second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean matches(HostMatchCriteria ruleParameters) {
        return first.matches(ruleParameters) && second.matches(ruleParameters);
    }

    @JsonIgnore
    @Override
    public String getId() {
        return first.getId() + ' ' + second.getId();
    }
}
