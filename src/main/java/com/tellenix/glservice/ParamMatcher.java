package com.tellenix.glservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Tests one host attribute, by name, against a value or pattern.
 */
final class ParamMatcher {

    private final String name;

    private final StringMatcher matcher;

    private ParamMatcher(MatcherParam param) {
        this.name = param.getName();
        this.matcher = new StringMatcher(param.getValue());
    }

    static List<ParamMatcher> fromParams(List<MatcherParam> params) {
        return params.stream().map(ParamMatcher::new).collect(Collectors.toList());
    }

    /**
     * @param attributes the host's attributes by name
     * @return true if the host has the attribute and its value matches
     */
    boolean matches(Map<String, Object> attributes) {
        Object value = attributes.get(name);
        return value != null && matcher.matches(value.toString());
    }
}
