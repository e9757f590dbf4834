/*
 * Checks NumberUtils' formatting and parsing under a changed default locale: Russian grouping with
 * a decimal comma, Arabic-Indic digits, the markers for text that is no number, and rounding. Each
 * test sets the default locale itself, and the @After method puts back the one saved in the field.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** Amounts and numbers as users type them in the order form, in Russian and Arabic locales. */
public class NumberUtilsTest {
    /**
     * Taken when JUnit creates the instance, which happens before the test's setDefault call, so
     * it holds the locale the run started with.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void aRussianAmountWithGroupingAndCommaIsParsed() throws ParseException {
        Locale.setDefault(new Locale("ru", "RU"));
        // The comma in "12345,5" is the decimal separator; the formatted text is expected to group
        // thousands with a no-break space (U+00A0).
        String typed = NumberUtils.formatWithGrouping("12345,5");

        assertEquals("12\u00a0345,5", typed);
        assertEquals(12345.5, NumberUtils.parseDecimal(typed), 0.0001);
        // parseAmount is given the decimal and group separators, so it reads the same text without
        // relying on the default locale.
        assertEquals(12345.5, NumberUtils.parseAmount(typed, ',', '\u00a0').doubleValue(), 0.0001);
    }

    @Test
    public void arabicDigitsAreWrittenAndReadBack() {
        Locale.setDefault(new Locale("ar", "EG"));
        String localized = NumberUtils.localizeDigits("305");

        // Each Latin digit becomes the Arabic-Indic digit of the same value: 3 to U+0663, 0 to
        // U+0660, 5 to U+0665.
        assertEquals("\u0663\u0660\u0665", localized);
        assertEquals(305, NumberUtils.parseInt(localized));
        assertTrue(LocaleUtils.usesArabicDigits());
    }

    @Test
    public void textThatIsNoNumberGivesTheMarkers() {
        Locale.setDefault(Locale.US);
        // A trailing letter makes the whole text unreadable: "12a" gives the -1 marker, not 12.
        assertEquals(-1, NumberUtils.parseInt("12a"));
        assertFalse(NumberUtils.isNumber(""));
        assertThrows(ParseException.class, () -> NumberUtils.parse("abc", ',', '.'));
        // The status code is picked out of a status line: 402 from "HTTP 402 Payment Required".
        assertEquals(402, NumberUtils.parseErrorCode("HTTP 402 Payment Required"));
    }

    @Test
    public void roundingAndFractionDigits() {
        // To six places, the seventh digit 7 rounds the sixth up: 55.1234567 becomes 55.123457. A
        // delta of 0 requires the exact double.
        assertEquals(55.123457, NumberUtils.roundCoordinate(55.1234567, 6), 0);
        assertEquals(2.35, NumberUtils.round(2.345, 2), 0);
        assertEquals(2, NumberUtils.getFractionDigits(1.25f));
        // A whole float counts no fraction digits, while 1.25f counts two.
        assertEquals(0, NumberUtils.getFractionDigits(3f));
    }
}
