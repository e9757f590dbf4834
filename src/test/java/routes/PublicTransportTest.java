package routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.main_menu.StopDetailView;
import ru.zenrenix.taxophone.view.view.main_menu.StopsMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.TopMenuView;
import server.TaxiServer;

/** The city's public transport routes and stops are fetched, cached and read back, and shown from the panel. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PublicTransportTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        RouteManager.getInstance().clear();
        server.stop();
    }

    @Test
    public void loadedRoutesAndStopsAreReadFromTheCache() {
        Start.selectService();
        RouteManager.getInstance().loadRoutes().blockingAwait();

        Route route = RouteManager.getInstance().getRoute(1);
        assertEquals("1: Вокзал — Центр", route.getName());
        assertEquals(3, route.getDirectWayStops().length);
        assertEquals("Центр", route.getBackWayStops()[0].getName());
        assertEquals(3, RouteManager.getInstance().getStops().size());
    }

    /**
     * A second tap on the buses tariff opens the routes with their stops; a stop tapped there opens its detail; back goes back
     * through both, to the strip as the first tap left it, with or without a stop opened; Комфорт then brings the taxi panel.
     */
    @Test
    public void routesOpenFromThePanel() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110030");
        busesInTheStrip(main);
        tap(main, "Автобус", 1);
        View strip = find(main, CrewTypesMenuView.class), footer = ((ViewGroup) main.findViewById(R.id.bottom_view_container)).getChildAt(0);
        String first = place(main, strip, footer); // where the first tap leaves the strip and the footer: whole, opaque
        assertTrue(first, first.matches("(whole at \\d+, \\d+ px, alpha 1.0; ){2}"));
        tap(main, "Автобус", 1);

        // the panel's main container takes the routes pager (each route's stops) in place of the tariff's detail
        ViewGroup panel = main.findViewById(R.id.main_view_container);
        assertTrue(panel.getChildAt(0) instanceof StopsMenuView);
        View routes = panel.getChildAt(0);
        assertTrue(routes.isShown() && Start.shows(routes, "Вокзал") && Start.shows(routes, "Центр"));

        // a stop tapped there opens its detail
        Start.tap(Start.find(routes, v -> v.getId() == R.id.stop_root && Start.shows(v, "Лубянка")));
        idle();
        StopDetailView stop = find(main, StopDetailView.class);
        assertTrue(stop.isShown());
        assertEquals("Лубянка", ((TextView) stop.findViewById(R.id.stop_detail_title)).getText().toString());

        // system back closes the detail to the routes, not to the payment page
        main.onBackPressed();
        idle();
        assertTrue(!stop.isShown() && panel.getChildAt(0) == routes);
        assertEquals(1f, routes.getAlpha(), 0f); // the routes show again, not faded out
        assertNull(Start.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.menu_pager && v.isShown()));

        // system back on the routes returns to the tariff strip as the first tap left it, not faded out
        // and 20 px high at the window's foot
        main.onBackPressed();
        idle();
        assertTrue(!routes.isShown() && strip.isShown());
        assertEquals(first, place(main, strip, footer));

        // Автобус opens the routes again; back from them with no stop opened leaves the strip as well
        tap(main, "Автобус", 1);
        assertTrue(panel.getChildAt(0) instanceof StopsMenuView && panel.getChildAt(0).isShown());
        main.onBackPressed();
        idle();
        assertEquals(first, place(main, strip, footer));

        // Комфорт brings the taxi panel: the addresses and the order button in the window
        tap(main, "Комфорт", 1);
        assertTrue(panel.getChildAt(0) instanceof TopMenuView);
        assertTrue(place(main, panel, main.findViewById(R.id.footer_button)).matches("(whole at [^;]*; ){2}"));
    }

    /** A crew type requested while the buses' tariff is chosen (its screen empties the panel's main container) keeps the strip. */
    @Test
    public void aCrewTypeRequestedOnTheBusesScreenKeepsTheStrip() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110033");
        busesInTheStrip(main);
        tap(main, "Автобус", 1);
        find(main, MainMenuView2.class).onCrewTypeRequested();
        idle();
        assertTrue(find(main, CrewTypesMenuView.class).isShown());
    }

    /** A route tapped in a stop detail's strip shows its times at that stop (the tap dropped the stop: no times). */
    @Test
    public void aRouteTappedAtAStopShowsItsTimes() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110032");
        busesInTheStrip(main);
        tap(main, "Автобус", 2);
        View routes = ((ViewGroup) main.findViewById(R.id.main_view_container)).getChildAt(0);
        Start.tap(Start.find(routes, v -> v.getId() == R.id.stop_root && Start.shows(v, "Лубянка")));
        idle();
        StopDetailView stop = find(main, StopDetailView.class);
        View times = stop.findViewById(R.id.stops_recycler);
        Start.tap(Start.find(stop.findViewById(R.id.routes_recycler), v -> v.getId() == R.id.route_item_root));
        idle();
        assertTrue(Start.shows(times, "07:10"));
    }

    /** Once the routes have come, the tariff strip swiped along by a finger until its buses' tariff shows whole. */
    private static void busesInTheStrip(MainActivity main) throws InterruptedException {
        Start.until(() -> RouteManager.getInstance().hasRoutes());
        RecyclerView tariffs = find(main, CrewTypesMenuView.class).findViewById(R.id.recycler);
        Start.until(() -> tariffs.getAdapter() != null && tariffs.getAdapter().getItemCount() > 3);
        for (int i = 0; i < 10 && Start.find(tariffs, v -> v.getParent() == tariffs && Start.shows(v, "Автобус")
                && v.getLeft() >= 0 && v.getRight() <= tariffs.getWidth()) == null; i++) {
            Start.swipeSideways(tariffs, -tariffs.getWidth() / 2f); // the strip swiped along by a finger
            idle();
        }
    }

    /** Where each view lies in the window: whole in it (shown, not 0 px high) or not, its top, height and alpha. */
    private static String place(MainActivity main, View... views) {
        StringBuilder place = new StringBuilder();
        for (View view : views) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            boolean whole = view.isShown() && view.getHeight() > 0 && at[1] >= 0
                    && at[1] + view.getHeight() <= main.getWindow().getDecorView().getHeight();
            place.append(whole ? "whole" : "cut").append(" at ").append(at[1]).append(", ").append(view.getHeight())
                    .append(" px, alpha ").append(view.getAlpha()).append("; ");
        }
        return place.toString();
    }

    /** A taxi tariff has no route: tapped again, it opens its detail, though the service has routes. */
    @Test
    public void aTariffWithNoRouteOpensItsDetail() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110031");
        Start.until(() -> RouteManager.getInstance().hasRoutes());
        tap(main, "Комфорт", 2);

        View shown = ((ViewGroup) main.findViewById(R.id.main_view_container)).getChildAt(0);
        assertTrue(shown instanceof CrewGroupDetailInfoPagerView && shown.isShown());

        // system back on it opens no payment page (the code page's back, a page never shown, took it) but the tariffs;
        // back on the main screen opens no page either: it tells that back again leaves the app
        main.onBackPressed();
        idle();
        assertNull(Start.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.menu_pager && v.isShown()));
        assertTrue(!shown.isShown() && Start.find(main.getWindow().getDecorView(), v -> v instanceof CrewTypesMenuView && v.isShown()) != null);
        main.onBackPressed();
        idle();
        assertNull(Start.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.menu_pager && v.isShown()));
        assertEquals(main.getString(R.string.exit_toast_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
    }

    /** Taps the tariff of that name in the panel's list (times 2: again once it is chosen). */
    private static void tap(MainActivity main, String name, int times) throws InterruptedException {
        RecyclerView tariffs = find(main, CrewTypesMenuView.class).findViewById(R.id.recycler);
        for (int i = 0; i < times; i++) {
            View[] tariff = new View[1];
            Start.until(() -> (tariff[0] = Start.find(tariffs, v -> v.getParent() instanceof RecyclerView
                    && Start.shows(v, name))) != null);
            Start.tap(tariff[0].findViewById(R.id.clickable));
            idle();
            // the app's hint on a change of tariff lies over the strip's foot: the user closes it
            View close = Start.find(main.getWindow().getDecorView(),
                    v -> v.getId() == com.google.android.material.R.id.snackbar_action && v.isShown());
            if (close != null) {
                Start.tap(close);
                idle();
            }
        }
    }

    private static <T extends View> T find(MainActivity main, Class<T> type) {
        return type.cast(Start.find(main.getWindow().getDecorView(), type::isInstance));
    }

    /** Runs the app for a moment of its clock, as the panel's transitions take. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
