/*
 * Accepts characters for which Character.isDigit is true; it equals any DigitMatcher, subclasses
 * included, and all instances share one constant hash.
 */
package phone.mask;

public class DigitMatcher implements PhoneSlot.CharMatcher {
    @Override
    public boolean matches(char c) {
        return Character.isDigit(c);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof DigitMatcher;
    }

    @Override
    public int hashCode() {
        return -56329;
    }
}
