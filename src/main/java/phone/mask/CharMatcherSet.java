/*
 * Set of character matchers that itself acts as one matcher: it accepts a character when any
 * member does, and an empty set accepts nothing.
 */
package phone.mask;

import java.util.HashSet;

public class CharMatcherSet extends HashSet<PhoneSlot.CharMatcher> implements PhoneSlot.CharMatcher {

    public CharMatcherSet() {
    }

    public CharMatcherSet(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * A null array yields an empty set, and nested sets are flattened one level. Equal matchers
     * collapse, so combine(new DigitMatcher(), new DigitMatcher()) holds a single entry.
     */
    public static CharMatcherSet combine(PhoneSlot.CharMatcher... charMatchers) {
        if (charMatchers == null) {
            return new CharMatcherSet();
        }
        CharMatcherSet set = new CharMatcherSet(charMatchers.length);
        for (PhoneSlot.CharMatcher matcher : charMatchers) {
            if (matcher instanceof CharMatcherSet) {
                set.addAll((CharMatcherSet) matcher);
            } else {
                set.add(matcher);
            }
        }

        return set;
    }

    @Override
    public boolean matches(char c) {
        for (PhoneSlot.CharMatcher matcher : this) {
            if (matcher.matches(c)) {
                return true;
            }
        }
        return false;
    }
}
