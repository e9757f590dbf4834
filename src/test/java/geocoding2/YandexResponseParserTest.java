/*
 * Feeds hand-built geocoder JSON through YandexResponseParser and checks the SuggestedAddress
 * objects it returns. House and street features become typed suggestions with a title, city,
 * subtitle and coordinates. A feature that lacks AddressDetails does not drop the features after
 * it. An empty answer or a null one yields an empty result.
 */
package geocoding2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class YandexResponseParserTest {

    /**
     * Builds one featureMember entry in which only kind, name, pos and thoroughfare vary, while
     * the description, address line, region and locality stay fixed. The thoroughfare is spliced
     * in as raw JSON, so callers pass an object literal: a street alone, or a street with a
     * Premise.
     */
    private static String feature(String kind, String name, String pos, String thoroughfare) {
        return "{\"GeoObject\":{\"name\":\"" + name + "\",\"description\":\"Kazan, Russia\",\"Point\":{\"pos\":\"" + pos + "\"},"
                + "\"metaDataProperty\":{\"GeocoderMetaData\":{\"kind\":\"" + kind + "\",\"AddressDetails\":{\"Country\":{"
                + "\"AddressLine\":\"Russia, Kazan\",\"AdministrativeArea\":{\"AdministrativeAreaName\":\"Tatarstan\","
                + "\"Locality\":{\"LocalityName\":\"Kazan\",\"Thoroughfare\":" + thoroughfare + "}}}}}}}}";
    }

    @Test
    public void housesAndStreetsOfTheAnswerBecomeSuggestions() {
        String json = "{\"response\":{\"GeoObjectCollection\":{\"featureMember\":["
                + feature("house", "Lenina 12", "49.12 55.79", "{\"ThoroughfareName\":\"Lenina\",\"Premise\":{\"PremiseNumber\":\"12\"}}") + ","
                + feature("street", "Lenina", "49.10 55.78", "{\"ThoroughfareName\":\"Lenina\"}") + "]}}}";

        List<?> results = new YandexResponseParser().parseAllResults(JsonParser.parseString(json));

        // Two features give two suggestions, in the order the answer lists them.
        assertEquals(2, results.size());
        SuggestedAddress house = (SuggestedAddress) results.get(0);
        assertEquals(SuggestedAddress.AddressType.HOUSE, house.getAddressType());
        // The title is "Lenina, 12", a street and number joined by a comma, not the feature's name
        // "Lenina 12" as sent.
        assertEquals("Lenina, 12", house.getTitle());
        // The city matches the LocalityName, and the subtitle matches the description "Kazan,
        // Russia" rather than the reversed AddressLine "Russia, Kazan".
        assertEquals("Kazan", house.getCity());
        assertEquals("Kazan, Russia", house.getSubtitle());
        // The pos string puts longitude first: "49.12 55.79" gives latitude 55.79 and longitude
        // 49.12.
        assertEquals(55.79, house.getLatitude(), 1e-9);
        assertEquals(49.12, house.getLongitude(), 1e-9);
        SuggestedAddress street = (SuggestedAddress) results.get(1);
        assertTrue(street.isStreetAddress());
        // a street has no point of its own
        assertEquals(0, street.getLatitude(), 0);
    }

    /** A feature whose metadata has no AddressDetails (a bare locality) keeps its own place and the features after it. */
    @Test
    public void aFeatureWithoutAddressDetailsKeepsTheOthers() {
        String json = "{\"response\":{\"GeoObjectCollection\":{\"featureMember\":["
                + "{\"GeoObject\":{\"name\":\"Kazan\",\"description\":\"Russia\",\"Point\":{\"pos\":\"49.10 55.79\"},"
                + "\"metaDataProperty\":{\"GeocoderMetaData\":{\"kind\":\"locality\"}}}},"
                + feature("house", "Lenina 12", "49.12 55.79", "{\"ThoroughfareName\":\"Lenina\",\"Premise\":{\"PremiseNumber\":\"12\"}}") + "]}}}";

        List<?> results = new YandexResponseParser().parseAllResults(JsonParser.parseString(json));

        // The bare locality still counts as a result, and the house after it is still parsed, so
        // the house comes second of two.
        assertEquals(2, results.size());
        assertEquals("Lenina, 12", ((SuggestedAddress) results.get(1)).getTitle());
    }

    @Test
    public void aBrokenOrEmptyAnswerGivesNoSuggestion() {
        // A response with no GeoObjectCollection gives an empty result rather than an exception,
        // and so does a null element.
        assertTrue(new YandexResponseParser().parseFirstResult(JsonParser.parseString("{\"response\":{}}")).isEmpty());
        assertTrue(new YandexResponseParser().parseFirstResult(null).isEmpty());
    }
}
