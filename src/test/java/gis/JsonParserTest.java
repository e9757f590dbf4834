/*
 * Checks that gis.JsonParser turns a search answer's items into SuggestedAddress objects. A
 * building becomes a HOUSE titled by its name, with the city as its subtitle and DOUBLE_GIS as its
 * geocoding type. A station becomes a POINT, and a null input gives an empty list.
 */
package gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import geocoding.AddressSourceType;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JsonParserTest {

    @Test
    public void buildingsAndPlacesOfTheAnswerBecomeSuggestions() {
        // Gson's parser is written out in full here because the unqualified JsonParser in this
        // package is the class under test.
        JsonObject json = com.google.gson.JsonParser.parseString("{\"result\":{\"items\":["
                + "{\"type\":\"building\",\"name\":\"Lenina, 12\",\"point\":{\"lat\":55.79,\"lon\":49.12},"
                + "\"adm_div\":[{\"type\":\"region\",\"name\":\"Tatarstan\"},{\"type\":\"city\",\"name\":\"Kazan\"}],"
                + "\"address\":{\"components\":[{\"street\":\"Lenina\",\"number\":\"12\"}]}},"
                + "{\"type\":\"station\",\"name\":\"Railway station\",\"point\":{\"lat\":55.80,\"lon\":49.10}}]}}").getAsJsonObject();

        List<SuggestedAddress> addresses = new JsonParser().parseItems(json);

        assertEquals(2, addresses.size());
        assertEquals(SuggestedAddress.AddressType.HOUSE, addresses.get(0).getAddressType());
        assertEquals("Lenina, 12", addresses.get(0).getTitle());
        // The subtitle is the adm_div entry of type city, Kazan, not the region listed before it.
        assertEquals("Kazan", addresses.get(0).getSubtitle());
        assertEquals(AddressSourceType.GeocodingType.DOUBLE_GIS, addresses.get(0).getGeocodingType());
        // The station has no adm_div and no address, yet it still yields a suggestion, typed
        // POINT.
        assertEquals(SuggestedAddress.AddressType.POINT, addresses.get(1).getAddressType());
        assertEquals("Railway station", addresses.get(1).getTitle());
        assertTrue(new JsonParser().parseItems(null).isEmpty());
    }
}
