/*
 * Wraps one java.util.regex Matcher so that named groups can be read without exceptions for
 * undefined names.
 */
package com.solrinex.tucsy.regex;

import java.util.regex.Matcher;

/**
 * Matches a NamedPattern against one input. group(name) gives null for a group that did not take
 * part in the match, and also for a name the pattern does not define.
 */
public class NamedMatcher
{
    private final Matcher matcher;

    NamedMatcher(Matcher matcher)
    {
        this.matcher = matcher;
    }

    /**
     * True when the whole input matches.
     */
    public boolean matches()
    {
        return matcher.matches();
    }

    public String group(String name)
    {
        try
        {
            // Call only after matches() has returned true; before any match the Matcher throws
            // IllegalStateException, which is not caught here.
            return matcher.group(name);
        }
        catch (IllegalArgumentException e)
        {
            // the pattern has no group with this name
            return null;
        }
    }
}
