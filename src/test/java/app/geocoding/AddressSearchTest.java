/*
 * Runs address search and reverse geocoding against a local test server started for each test.
 * setUp starts the server and then selects the service, before any search runs, and tearDown stops
 * the server. Results are read with blockingGet, so each assertion sees the finished list.
 */
package app.geocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.geocode.YandexGeocoder;
import app.map.model.AddressFocus;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import server.TaxiServer;
import settings.AppSettings;

/** Typed text finds addresses in the selected city, and the pin's point finds the address nearby. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddressSearchTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
        Start.selectService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void typedStreetIsSuggestedAndPinPointIsGeocoded() {
        // The result is a raw List<?>, so its first element is cast to SuggestedAddress to read
        // the street.
        List<?> found = AppSettings.getInstance().searchAddresses("Тверская", null, AddressFocus.DEPARTURE, null).blockingGet();
        assertFalse(found.isEmpty());
        assertEquals("Тверская улица", ((SuggestedAddress) found.get(0)).getStreet());

        // The point given here, 55.7573, 37.6139, is expected to resolve to house 1 on the same
        // street that the typed search found.
        List<SuggestedAddress> nearby = AppSettings.getInstance().findAddresses(new GeoPosition(55.7573, 37.6139)).blockingGet();
        assertEquals("Тверская улица", nearby.get(0).getStreet());
        assertEquals("1", nearby.get(0).getHouse());
    }

    @Test
    public void aLocateWithNoDeviceDataStillAsksTheLocator() {
        // no JSON to send: the request goes out with an empty body and the locator's answer comes back
        assertNotNull(YandexGeocoder.getInstance().locateWithYandex(null));
    }
}
