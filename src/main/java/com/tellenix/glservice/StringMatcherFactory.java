/*
 * Supplies string matchers for one fixed match kind, set at construction: each resolve call wraps
 * a single candidate in a new StringMatcher carrying that kind.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.types.MatchKind;
import com.tellenix.glservice.types.Matcher;

class StringMatcherFactory implements MatcherFactory<String> {
    
    final MatchKind   matchKind ;
    StringMatcherFactory(final MatchKind matchKind)
    {
        this.matchKind = matchKind ;
    }
    
    @Override
    public Matcher<String> resolve(String candidate)
    {
        // Every call builds a fresh matcher, so matchers from one factory share only the match
        // kind.
        return new StringMatcher(candidate, false, matchKind) ;
    }
}
