package com.tellenix.glservice;

import com.tellenix.glservice.types.MatchKind;
import com.tellenix.glservice.types.Matcher;
import com.tellenix.lm.binary.HostId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tests values against exact-match candidate collections  
 * and pattern matchers.
 */
public class HostMatcher<T> {

    private List<Matcher<T>>    matchers ;
    private final Set<T>        matchSet ;
    private final MatchKind     matchKind ; 
    private final boolean       exactOnly ;
    
    private static boolean enabled;
    static {
        if (isDisabled() == true) {
            setEnabled(true);
        }
    }
    
    /**
     * Constructor
     * @param wildCards expression collection
     * @param matchKind 
     * @param mf {@link MatcherFactory} to use
     */
    public HostMatcher(final Collection<String> wildCards, final MatchKind matchKind, final MatcherFactory<T> mf)
    {
        final boolean    terse = HostMatcher.isDisabled() ;
        final Set<String> wildSet = new LinkedHashSet<>(wildCards) ;
        this.matchers = new ArrayList<>() ;
        this.matchSet = new LinkedHashSet<>() ;
        this.matchKind = matchKind ;
        boolean patted = false ;
        boolean aborted = false ;
        for (final String spec : wildSet)
        {
            // Matcher will determine actual match type
            final Matcher<T> matcher = mf.resolve(spec) ;
            if (terse) {
                aborted = true ;
                break ;
            }
            if (matcher.isPattern()) {
                patted = true ;
            }
            matchSet.add(matcher.getValue()) ;
            matchers.add(matcher) ;
            if (terse) break ;
        }
        exactOnly = !aborted && (patted == false) && (matchKind != MatchKind.MATCH_CONTAINS) ;
        
        if (ModelNodes.OnRuleAction.getFlags() != null) {
            setEnabled(!terse) ;
        }
    }
    
    /**
     * @return {@code true} if any matcher is a pattern or matching is not exact
     */
    public boolean hasPatterns()
    {
        return !exactOnly ;
    }

    
	/**
	 * @param input a value to match
	 * @return {@code true} if any expression matches input
	 */
	public boolean matches(final T input)
	{
	    final boolean    terse = isDisabled() ;
	    if (input != null) {
	        if (exactOnly == true) {
	            return this.matchSet.contains(input) ;
	        }
            for (final Matcher<T> innerMatcher : this.matchers)
            {
                final boolean matched = innerMatcher.matches(input) ;
                if (terse) return matched ;
                if (matched == true) return true ;
                if (terse) break ;
            }
        }
        return false ;
	}
	
	public Set<T> getMatchSet()
	{
	    return matchSet ;
	}
	
	/**
	 * Uses MatchKind.MATCH_EQUALS
	 * @param matchSpecs
	 * @return a string matcher
	 */
	public static HostMatcher<String> exact(final Collection<String> matchSpecs) {
	    return HostMatcher.of(matchSpecs, MatchKind.MATCH_EQUALS) ;
	}
	
	/**
	 * Uses MatchKind.MATCH_CONTAINS
	 * @param matchSpecs
	 * @return a string matcher
	 */
    public static HostMatcher<String> containing(final Collection<String> matchSpecs) {
        return HostMatcher.of(matchSpecs, MatchKind.MATCH_CONTAINS) ;
    }
    
    /**
     * @param matchSpecs
     * @param matchKind
     * @return a string matcher
     */
    public static HostMatcher<String> of(final Collection<String> matchSpecs, final MatchKind matchKind) {
        return new HostMatcher<String>(matchSpecs, matchKind, new StringMatcherFactory(matchKind)) ;
    }
	
	/**
	 * @param matchSpecs
	 * @return a host id matcher
	 */
	public static HostMatcher<HostId> exactHostIds(final Collection<String> matchSpecs) {
	    return new HostMatcher<HostId>(matchSpecs, MatchKind.MATCH_EQUALS, HostIdMatcher::new) ;
	}
	
	/**
	 * Set enabled state. 
	 * @param value true to enable
	 */
	public static void setEnabled(boolean value)
	{
	    enabled = value ;
	}
	
	/**
     * @return {@code true} if enabled
	 */
	public static boolean isEnabled()
	{
	    return enabled ;
	}

	/**
	 * @return {@code true} if not enabled
	 */
	public static boolean isDisabled()
	{
	    return !isEnabled() ;
	}
}
