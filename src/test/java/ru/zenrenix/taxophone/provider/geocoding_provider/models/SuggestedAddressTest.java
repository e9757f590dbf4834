/*
 * Builds suggested addresses from three sources and checks how each picks its title and subtitle
 * by address kind. A house joins street and house, a street shows the street alone, and a point
 * shows its name with the full address underneath. The Yandex kind takes its name and description
 * as given.
 */
package ru.zenrenix.taxophone.provider.geocoding_provider.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import geocoding.AddressSourceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SuggestedAddressTest {

    private static final GeoPosition POSITION = new GeoPosition(55.75, 37.61);

    @Test
    public void titleAndSubtitleFollowTheKind() {
        SuggestedAddress house = new SuggestedAddressZenreNix("Lenina", "12", "Kazan", "", POSITION,
                SuggestedAddress.AddressType.HOUSE, AddressSourceType.GeocodingType.TAXI_MASTER, null);
        assertEquals("Lenina, 12", house.getTitle());
        assertEquals("Kazan", house.getSubtitle());
        assertEquals(55.75, house.getLatitude(), 0);

        // A street suggestion may have no position and an empty house number. Its title then ends
        // at the street name, with no trailing comma.
        SuggestedAddress street = new SuggestedAddressZenreNix("Lenina", "", "Kazan", "", null,
                SuggestedAddress.AddressType.STREET, AddressSourceType.GeocodingType.TAXI_MASTER, null);
        assertEquals("Lenina", street.getTitle());
        assertTrue(street.isStreetAddress());

        SuggestedAddress point = new SuggestedAddressLocalDB("Lenina", "12", "Kazan", "Railway station", POSITION,
                SuggestedAddress.AddressType.POINT, AddressSourceType.GeocodingType.LOCAL);
        assertEquals("Railway station", point.getTitle());
        // For a point the subtitle joins street, house and city with commas. The name is already
        // used as the title, so it is left out here.
        assertEquals("Lenina, 12, Kazan", point.getSubtitle());
    }

    @Test
    public void yandexAddressShowsItsNameAndDescription() {
        SuggestedAddress locality = new SuggestedAddressYandex(null, null, null, "Russia", "Kazan",
                "Tatarstan, Russia", POSITION, SuggestedAddress.AddressType.POINT, AddressSourceType.GeocodingType.YANDEX);
        assertEquals("Kazan", locality.getTitle());
        assertEquals("Tatarstan, Russia", locality.getSubtitle());
    }
}
