/*
 * Widens digit matching to also accept X, x and *.
 */
package phone.mask;

import java.util.Arrays;

/**
 * A singular predicate for different types of wildcards in slot template
 * List of supported types are defined here
 */
public class WildcardMatcher extends DigitMatcher {
    private static final char[] DEFAULT_WILDCARDS = new char[]{'X', 'x', '*'};
    private char[] wildcards;

    public WildcardMatcher() {
        this.wildcards = DEFAULT_WILDCARDS;
    }

    @Override
    public boolean matches(char c) {
        if (super.matches(c)) {
            return true;
        }

        for (char mask : wildcards) {
            if (mask == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so a WildcardMatcher never equals a plain DigitMatcher. All
        // default instances equal one another and hash alike, since they share the wildcard
        // characters.
        if (o == null || getClass() != o.getClass()) return false;

        WildcardMatcher that = (WildcardMatcher) o;

        return Arrays.equals(wildcards, that.wildcards);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(wildcards);
    }
}
