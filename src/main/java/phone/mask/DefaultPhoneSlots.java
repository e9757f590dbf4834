/*
 * Holds ready-made phone masks as arrays of PhoneSlot, built by the factory methods at the bottom.
 * Slots come in three kinds: literal slots fixed to one character, digit slots, and wildcard slots
 * that also take X, x or *. Most literal slots carry code 14779 through addCodes, which
 * containsCode can test for. Each array holds one shared set of slot objects whose values change
 * on insert; PhoneSlot(PhoneSlot) makes an independent copy.
 */
package phone.mask;

/**
 * This class contains pre-defined phone slots according to predefined masks
 */
public abstract class DefaultPhoneSlots {

    /**
     * Lays out +7 (ddd) ddd-dd-dd in eighteen slots, ten of them digits. The leading + and 7 are
     * the only literals in this mask without code 14779.
     */
    public static final PhoneSlot[] fullPhoneSlots = {
            createLiteralSlot('+'),
            createLiteralSlot('7'),
            createLiteralSlot(' ')
                    .addCodes(14779),

            createLiteralSlot('(')
                    .addCodes(14779),

            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),

            createLiteralSlot(')')
                    .addCodes(14779),
            createLiteralSlot(' ')
                    .addCodes(14779),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),

            createLiteralSlot('-')
                    .addCodes(14779),
            createDigitSlot(),
            createDigitSlot(),

            createLiteralSlot('-')
                    .addCodes(14779),
            createDigitSlot(),
            createDigitSlot(),
    };

    /**
     * Four digits, a space and six digits; unlike the other masks, its space has no code attached.
     */
    public static final PhoneSlot[] localSlots = {
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createLiteralSlot(' '),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot()
    };

    /**
     * Sixteen digits in four groups of four, split by coded spaces.
     */
    public static final PhoneSlot[] extendedSlots = {
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),

            createLiteralSlot(' ')
                    .addCodes(14779),

            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),

            createLiteralSlot(' ')
                    .addCodes(14779),

            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),

            createLiteralSlot(' ')
                    .addCodes(14779),

            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot()
    };

    /**
     * A single slot that accepts any one character.
     */
    public static final PhoneSlot[] anySlot = new PhoneSlot[]{
            createAnySlot()
    };
    /**
     * Eight digits, a coded space, then four digits.
     */
    public static final PhoneSlot[] shortSlots = {
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createLiteralSlot(' ')
                    .addCodes(14779),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot(),
            createDigitSlot()
    };

    /**
     * Same shape as extendedSlots, but only the first slot is digit-only; the other fifteen also
     * take X, x or *.
     */
    public static final PhoneSlot[] wildcardSlots = {
            createDigitSlot(),
            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),

            createLiteralSlot(' ')
                    .addCodes(14779),

            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),

            createLiteralSlot(' ')
                    .addCodes(14779),

            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),

            createLiteralSlot(' ')
                    .addCodes(14779),

            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot()
    };

    /**
     * Same shape as shortSlots, with one digit slot first and wildcard slots in every other
     * non-literal position.
     */
    public static final PhoneSlot[] digitSlots = {
            createDigitSlot(),
            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),
            createLiteralSlot(' ')
                    .addCodes(14779),
            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot(),
            createWildcardSlot()
    };

    /**
     * Flags 0 and no value, so the slot is never fixed and its character moves with inserts and
     * deletes along the chain.
     */
    public static PhoneSlot createDigitSlot() {
        return new PhoneSlot(null, new DigitMatcher());
    }

    public static PhoneSlot createAnySlot() {
        return new PhoneSlot(null, new AnyCharMatcher());
    }

    /**
     * Flags 3 set bits 1 and 2, so together with its value the slot is fixed. It consumes an equal
     * typed character and forwards any other to the next slot; its acceptor is an empty set.
     */
    public static PhoneSlot createLiteralSlot(char c) {
        return new PhoneSlot(3, c, null);
    }

    public static PhoneSlot createWildcardSlot() {
        return new PhoneSlot(null, new WildcardMatcher());
    }
}
