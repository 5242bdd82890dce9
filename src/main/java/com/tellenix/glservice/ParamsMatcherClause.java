/*
 * Matches host criteria against attribute conditions given in the "params" list. The constructor
 * turns the params into ParamMatcher objects once, using ParamMatcher.fromParams. matches then
 * tests each of them against the criteria's attribute map and requires every one to pass. getId
 * returns a fixed id that the static initializer decodes once.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

class ParamsMatcherClause extends ModelNodes.MatcherClause
{
    @JsonProperty("params")
    private List<MatcherParam> params;

    @JsonIgnore
    private final List<ParamMatcher> matchers;

    private static final String id;

    // Decodes the clause id
    static
    {
        // Each char is XORed with 21 combined with a mask that cycles every seven positions, and
        // the result is interned.
        char chars[] = "".toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            if(i % 7 == 0)
                mask = 71;
            else if(i % 7 == 1)
                mask = 93;
            else if(i % 7 == 2)
                mask = 92;
            else if(i % 7 == 3)
                mask = 78;
            else if(i % 7 == 4)
                mask = 97;
            else if(i % 7 == 5)
                mask = 117;
            else
                mask = 41;
            chars[i] = (char) (chars[i] ^ (21 ^ mask));
        }
        id = new String(chars).intern();
    }

    @JsonCreator
    public ParamsMatcherClause(@JsonProperty("params") List<MatcherParam> params)
    {
        this.params = params;
        this.matchers = ParamMatcher.fromParams(params);
    }

    @Override
    public boolean matches(HostMatchCriteria ruleParameters)
    {
        Map<String, Object> map = ruleParameters.getAttributes();
        if(map != null)
        {
            // Starts false and is overwritten by each matcher, so an empty matcher list returns
            // false even when the map is non-null.
            boolean allMatch = false;
            for(ParamMatcher paramMatcher : matchers)
            {
                allMatch = paramMatcher.matches(map);
                // Stops at the first failing matcher; with three matchers where the second fails,
                // the third is never evaluated.
                if(!allMatch)
                {
                    return false;
                }
            }
            return allMatch;
        }
        // Criteria without an attribute map never match.
        return false;
    }

    @JsonIgnore
    @Override
    public String getId()
    {
        return id;
    }
}
