/*
 * Checks TextNormalizer's static helpers: collapsing and trimming spaces, turning null into an
 * empty string, dropping a trailing comma, and pulling the house number and the city out of query
 * and subtitle text.
 */
package geocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextNormalizerTest {

    @Test
    public void normalizesSpacesAndTrailingCommas() {
        assertEquals("Lenina 12", TextNormalizer.normalize("  Lenina   12 "));
        assertEquals("", TextNormalizer.normalize(null));
        assertEquals("Lenina", TextNormalizer.normalizeTitle("Lenina, "));
    }

    @Test
    public void houseSearchPartsComeFromTheQueryAndTheSubtitle() {
        // a street picked from the list is searched again with the house typed after it
        assertEquals("12k1", TextNormalizer.extractHouseNumber("Lenina street, 12k1"));
        assertEquals("7/2", TextNormalizer.extractHouse("Mira 7/2"));
        // A query that ends in a comma and a space has no house part, so the result is null rather
        // than an empty string.
        assertNull(TextNormalizer.extractHouseNumber("Lenina street, "));
        // With a region before it, the city is the part after the comma; with no comma, the whole
        // text is the city.
        assertEquals("Kazan", TextNormalizer.extractCity("Tatarstan, Kazan"));
        assertEquals("Kazan", TextNormalizer.extractCity("Kazan"));
    }
}
