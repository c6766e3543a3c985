/*
 * Tests strings against a regular expression. The validate methods require the whole string to
 * match, while the find methods accept any matching substring. The String overloads reject a null
 * or empty regex with IllegalArgumentException and compile it on every call. A null or empty input
 * string always returns false.
 */
package com.bravelin.tools.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatcher {
    public RegexMatcher() {
    }

    public boolean validate(String pStringToMatch, String pStringRegex) {
        if (pStringRegex == null || pStringRegex.equals("")) {
            throw new IllegalArgumentException("regex field cannot is be null or empty!");
        }
        // Compiles the pattern on every call; the Pattern overload lets callers reuse a compiled
        // pattern.
        return this.validate(pStringToMatch, Pattern.compile(pStringRegex));
    }

    public boolean find(String pStringToMatch, String pStringRegex) {
        if (pStringRegex == null || pStringRegex.equals("")) {
            throw new IllegalArgumentException("regex field cannot is be null or empty!");
        }
        return this.find(pStringToMatch, Pattern.compile(pStringRegex));
    }

    public boolean validate(String pStringToMatch, Pattern pStringRegex) {
        boolean response = false;
        // An empty input returns false even when the regex accepts the empty string, such as "a*".
        if (pStringToMatch != null && !pStringToMatch.equals("")) {
            Matcher m = pStringRegex.matcher(pStringToMatch);
            response = m.matches();
        }
        return response;
    }

    public boolean find(String pStringToMatch, Pattern pStringRegex) {
        boolean response = false;
        if (pStringToMatch != null && !pStringToMatch.equals("")) {
            Matcher m = pStringRegex.matcher(pStringToMatch);
            // Returns true if any part of the input matches. For example, "\\d" finds a match in
            // "ab1", but validate returns false for that input.
            response = m.find();
        }
        return response;
    }
}
