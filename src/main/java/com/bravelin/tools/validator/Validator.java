/*
 * Each check returns its own boolean and needs no order or shared state, so callers can combine
 * them freely.
 */
package com.bravelin.tools.validator;

import java.util.regex.Pattern;

/**
 * Password rules, each checked on its own so every requirement can be shown separately.
 */
public class Validator {
    /**
     * The Unicode categories count digits and cased letters from any script, not just ASCII.
     */
    private static final Pattern DIGIT = Pattern.compile("\\p{Nd}");
    private static final Pattern LOWERCASE = Pattern.compile("\\p{Ll}");
    private static final Pattern UPPERCASE = Pattern.compile("\\p{Lu}");

    private final RegexMatcher matcher = new RegexMatcher();

    public boolean isAtLeastLength(String value, int length) {
        // A null value fails rather than throwing. Length counts UTF-16 chars, so a surrogate pair
        // counts as two.
        return value != null && value.length() >= length;
    }

    public boolean hasAtLeastOneDigit(String value) {
        return matcher.find(value, DIGIT);
    }

    public boolean hasAtLeastOneLowercaseCharacter(String value) {
        return matcher.find(value, LOWERCASE);
    }

    public boolean hasAtLeastOneUppercaseCharacter(String value) {
        return matcher.find(value, UPPERCASE);
    }
}
