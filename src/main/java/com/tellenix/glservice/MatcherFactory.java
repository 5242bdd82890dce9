/*
 * Turns one string part into a Matcher for values of type U.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.types.Matcher;

interface MatcherFactory<U>
{
    Matcher<U> resolve(String part);
}
