package routes;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import server.TaxiServer;

/** Job 30: the city's public transport routes and stops are fetched, cached and read back. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublicTransportTest {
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
    public void loadedRoutesAndStopsAreReadFromTheCache() {
        RouteManager.getInstance().loadRoutes().blockingAwait();

        Route route = RouteManager.getInstance().getRoute(1);
        assertEquals("1: Вокзал — Центр", route.getName());
        assertEquals(3, route.getDirectWayStops().length);
        assertEquals("Центр", route.getBackWayStops()[0].getName());
        assertEquals(3, RouteManager.getInstance().getStops().size());
    }
}
