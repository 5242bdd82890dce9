package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A host attribute that a rule tests: its name and the value or pattern it must match.
 */
class MatcherParam {

    private final String name;

    private final String value;

    @JsonCreator
    MatcherParam(@JsonProperty("name") String name, @JsonProperty("value") String value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    String getValue() {
        return value;
    }
}
