/*
 * Compiles a regex with java.util.regex flags once and hands out a NamedMatcher for each input; a
 * malformed regex throws PatternSyntaxException from compile.
 */
package com.solrinex.tucsy.regex;

import java.util.regex.Pattern;

/**
 * A compiled regular expression whose groups are read by name (Java's "(?<name>...)" syntax).
 * Look-behinds such as "(?<!...)" are plain syntax, not names.
 */
public class NamedPattern
{
    private final Pattern pattern;

    private NamedPattern(Pattern pattern)
    {
        this.pattern = pattern;
    }

    public static NamedPattern compile(String regex, int flags)
    {
        return new NamedPattern(Pattern.compile(regex, flags));
    }

    public NamedMatcher match(CharSequence input)
    {
        // Creates a fresh matcher on each call without matching, so one pattern can serve many
        // inputs.
        return new NamedMatcher(pattern.matcher(input));
    }

    @Override
    public String toString()
    {
        return pattern.pattern();
    }
}
