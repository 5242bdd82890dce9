/*
 * Matches host criteria by checking the criteria's host name against a HostMatcher built from the
 * "params" list, which Jackson passes to the constructor. getId returns a fixed id that the static
 * initializer decodes once.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class HostNameMatcherClause extends ModelNodes.MatcherClause
{
    @JsonProperty("params")
    private final List<String> params;

    /**
     * Built once in the constructor; HostMatcher.exact decides how the list entries are compared.
     */
    @JsonIgnore
    private HostMatcher<String> matchers;

    private static final String id;

    // Decodes the clause id
    static
    {
        // Each char is XORed with 87 combined with a mask that cycles every seven positions, and
        // the result is interned.
        char chars[] = "".toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            if(i % 7 == 0)
                mask = 45;
            else if(i % 7 == 1)
                mask = 114;
            else if(i % 7 == 2)
                mask = 58;
            else if(i % 7 == 3)
                mask = 3;
            else if(i % 7 == 4)
                mask = 58;
            else if(i % 7 == 5)
                mask = 68;
            else
                mask = 79;
            chars[i] = (char) (chars[i] ^ (87 ^ mask));
        }
        id = new String(chars).intern();
    }

    @JsonCreator
    public HostNameMatcherClause(@JsonProperty("params") List<String> params)
    {
        this.params = params;
        this.matchers = HostMatcher.exact(params);
    }

    @Override
    public boolean matches(HostMatchCriteria ruleParameters)
    {
        // Only the host name of the criteria is checked; the other criteria fields play no part.
        return matchers.matches(ruleParameters.hostNameToMatch());
    }

    @JsonIgnore
    @Override
    public String getId()
    {
        return id;
    }
}
