/*
 * Accepts every character; all instances are equal and share one constant hash, so a
 * CharMatcherSet keeps at most one.
 */
package phone.mask;

public class AnyCharMatcher implements PhoneSlot.CharMatcher {
    @Override
    public boolean matches(char c) {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof AnyCharMatcher;
    }

    @Override
    public int hashCode() {
        return -56328;
    }
}
