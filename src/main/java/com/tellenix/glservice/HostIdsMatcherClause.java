/*
 * Matches host criteria against a configured list of host id strings that Jackson supplies from
 * "params". The constructor parses the strings into a HostId set for direct lookups. It also
 * builds a HostMatcher from the raw strings, which matches uses and which may hold patterns.
 * matches succeeds as soon as the matcher accepts any host id of the criteria.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.lm.binary.HostId;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

class HostIdsMatcherClause extends ModelNodes.MatcherClause
{
    @JsonProperty("params")
    private final List<String> params;

    /**
     * Not final, but assigned only in the constructor.
     */
    @JsonIgnore
    private HostMatcher<HostId> matchers;

    @JsonIgnore
    private final Set<HostId> matchingHostids;

    private static final String id;

    // Decodes the clause id
    static
    {
        char chars[] = "".toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            if(i % 7 == 0)
                mask = 63;
            else if(i % 7 == 1)
                mask = 90;
            else if(i % 7 == 2)
                mask = 7;
            else if(i % 7 == 3)
                mask = 14;
            else if(i % 7 == 4)
                mask = 3;
            else if(i % 7 == 5)
                mask = 52;
            else
                mask = 61;
            chars[i] = (char) (chars[i] ^ (82 ^ mask));
        }
        id = new String(chars).intern();
    }

    @JsonCreator
    public HostIdsMatcherClause(@JsonProperty("params") List<String> params)
    {
        this.params = params;
        // A null params list throws NullPointerException here. Duplicate host ids collapse into
        // one set element.
        matchingHostids = params.stream().map(HostId::valueOf).collect(Collectors.toSet());
        matchers = HostMatcher.exactHostIds(params);
    }

    @JsonIgnore
    public Collection<HostId> getHostIds()
    {
        // Returns the internal set itself, not a copy.
        return matchingHostids;
    }

    public boolean containsHostId(HostId hostId)
    {
        // An exact lookup in the parsed set that bypasses any patterns the matcher holds, so its
        // answer can differ from matches.
        return matchingHostids.contains(hostId);
    }

    @Override
    public boolean matches(HostMatchCriteria ruleParameters)
    {
        // Returns false when the criteria carry no host ids. For example, with ids A and B where
        // only B is accepted, it returns true on the second pass.
        for(HostId id : ruleParameters.getHostIds())
        {
            boolean matches = matchers.matches(id);
            if(matches)
                return true;
        }
        return false;
    }

    @JsonIgnore
    public boolean hasAdvancedMatchers()
    {
        // Reports whether the matcher built from params holds patterns, as HostMatcher.hasPatterns
        // decides.
        return matchers.hasPatterns();
    }

    @JsonIgnore
    @Override
    public String getId()
    {
        return id;
    }
}
