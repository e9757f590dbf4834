/*
 * Checks MaskedText filled from phone slots, built either by parsing a pattern in which each
 * underscore takes one digit or from DefaultPhoneSlots.fullPhoneSlots. Both sources are expected
 * to show the same result. The tests cover a full fill, skipped letters and surplus digits.
 */
package app.maskedtext;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import parser.PhoneSlotParser;
import phone.mask.DefaultPhoneSlots;

/**
 * Phone numbers typed into a mask, as the family member list and the order form show them.
 */
public class MaskedTextTest {

    /**
     * appendText changes the mask, so each call is given a freshly built MaskedText.
     */
    private static String format(MaskedText mask, String input) {
        mask.appendText(input);
        return mask.toString();
    }

    @Test
    public void digitsFillThePatternAndItsLiteralsStay() {
        assertEquals("+7 (900) 123-45-67",
                format(MaskedText.fromSlots(new PhoneSlotParser().parse("+7 (___) ___-__-__")), "9001234567"));
        assertEquals("+7 (900) 123-45-67",
                format(MaskedText.fromSlots(DefaultPhoneSlots.fullPhoneSlots), "9001234567"));
    }

    @Test
    public void lettersAreSkippedAndTheTextEndsAtTheLastDigit() {
        // The letter a is skipped and 1, 2 fill the next slots; the literal dash after the last
        // digit is not shown.
        assertEquals("+7 (900) 12",
                format(MaskedText.fromSlots(new PhoneSlotParser().parse("+7 (___) ___-__-__")), "900a12"));
    }

    @Test
    public void digitsBeyondTheMaskAreDropped() {
        // Twelve digits go into ten slots: the last two, 8 and 9, are dropped.
        assertEquals("+7 (900) 123-45-67",
                format(MaskedText.fromSlots(new PhoneSlotParser().parse("+7 (___) ___-__-__")), "900123456789"));
    }
}
