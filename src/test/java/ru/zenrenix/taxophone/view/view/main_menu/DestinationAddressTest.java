package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Proxy;

import app.customization.CustomizationCache;
import app.format.ScreenUtils;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;
import tracks.TrackTouchCallback;

/** In the order form: the destination typed in the arrival row and picked from the server's suggestions shows in the row and goes with the order. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DestinationAddressTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        Start.dropOrders();
        OrderProvider.getInstance().getUncreatedOrder().removeAllDestinationAddress();
        PaymentController.getInstance().getPaymentOptions().setUseCashless();
        server.stop();
    }

    @Test
    public void aDestinationPickedFromSuggestionsGoesWithTheOrder() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79002220010");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
        View root = main.getWindow().getDecorView();
        // the form shows the service's destination row, with its prompt, before the pin has an address
        Start.until(() -> Start.shows(root.findViewById(R.id.arrival_addresses_layout), main.getString(R.string.arrival_address_lable)));
        // the pin at Tverskaya 1 gives the departure
        Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        View[] row = new View[1];
        Start.until(() -> (row[0] = Start.find(root, v -> v.getId() == R.id.arrival_addresses_layout && v.isShown()
                && ((ViewGroup) v).getChildCount() > 0)) != null);

        // a tap on it opens the address search; the typed text lists the server's addresses, one is picked
        Start.tap(((ViewGroup) row[0]).getChildAt(0).findViewById(R.id.address_clickable_area));
        Start.frames(main);
        View[] search = new View[1];
        Start.until(() -> (search[0] = Start.find(root, v -> v instanceof MenuComboAddressesView && v.isShown())) != null);
        EditText input = (EditText) Start.find(search[0], v -> v instanceof EditText && v.isShown());
        input.setText("Мясницкая 2");
        RecyclerView list = search[0].findViewById(R.id.address_recycler);
        View[] item = new View[1];
        Start.until(() -> (item[0] = Start.find(list, v -> v instanceof AddressView && Start.shows(v, "улица Мясницкая, 2"))) != null);
        Start.frames(main);
        Start.tap(item[0]);
        // back on the form, its destination row shows the address picked
        Start.until(() -> Start.shows(root.findViewById(R.id.arrival_addresses_layout), "улица Мясницкая, 2"));
        Start.frames(main); // once the panel has come back (its order button is 0 high until then)

        // the order goes on to the crew selection screen, which sends it with the destination, paid from the client's
        // account (refilled from a card at the gate) as the checks offer
        CardPaymentManager.transferBalance("card", 1000);
        Start.orderPastTheChecks(main); // the order button, on past the options and the checks' offers
        String address = Start.sentOrder().getAsJsonArray("addresses")
                .get(1).getAsJsonObject().get("address").getAsString();
        assertEquals("улица Мясницкая, 2", address);
    }

    /** The search opened from the destination row, pulled down by its handle, gives the form back with its order button, which goes on. */
    @Test
    public void theSearchPulledDownKeepsTheOrderButton() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79002220012");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
        View root = main.getWindow().getDecorView();
        Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        View[] row = new View[1];
        Start.until(() -> (row[0] = Start.find(root, v -> v.getId() == R.id.arrival_addresses_layout && v.isShown()
                && ((ViewGroup) v).getChildCount() > 0)) != null);
        Start.tap(((ViewGroup) row[0]).getChildAt(0).findViewById(R.id.address_clickable_area));
        Start.frames(main);
        Start.until(() -> Start.find(root, v -> v instanceof MenuComboAddressesView && v.isShown()) != null);
        int[] at = new int[2];
        main.findViewById(R.id.draggable_container).getLocationInWindow(at);
        Start.drag(root, at[0] + 100, at[1] + 20, 0, 700); // the panel pulled down by its handle
        Start.frames(main);
        Start.orderPastTheChecks(main); // the order button (it was 0 px high below the window), on past the options
        assertEquals(SelectCrewActivity.class.getName(), Start.started().getComponent().getClassName());
    }

    /** The panel pulled up by its handle into the search and down again gives the form back with its order button, which goes on. */
    @Test
    public void thePanelPulledUpAndDownKeepsTheOrderButton() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79002220013");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
        View root = main.getWindow().getDecorView();
        Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        Start.frames(main);
        int[] at = new int[2];
        main.findViewById(R.id.draggable_container).getLocationInWindow(at);
        Start.drag(root, at[0] + 100, at[1] + 20, 0, -400); // the panel pulled up by its handle: the search
        Start.frames(main);
        main.findViewById(R.id.draggable_container).getLocationInWindow(at);
        Start.drag(root, at[0] + 100, at[1] + 20, 0, 700); // and down again
        Start.frames(main);
        Start.orderPastTheChecks(main); // the order button (its container was left hidden), on past the options
        assertEquals(SelectCrewActivity.class.getName(), Start.started().getComponent().getClassName());
    }

    /**
     * A departure picked in the search stays through the destination's pick and the map's own moves to them (they look
     * no address up) until the user drags the map, which puts the address under the pin's foot into the departure row
     * and stays where the finger left it.
     */
    @Test
    public void aPickedDepartureStaysUntilTheMapIsDragged() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79002220011");
        View root = main.getWindow().getDecorView();
        pick(main, root.findViewById(R.id.departure_address_view), R.id.departure_address_container, "Мясницкая 2", "улица Мясницкая, 2");
        Start.until(() -> OrderProvider.getInstance().getDepartureAddress() != null
                && "улица Мясницкая, 2".equals(OrderProvider.getInstance().getDepartureAddress().getTitle()));
        View[] row = new View[1];
        Start.until(() -> (row[0] = Start.find(root, v -> v.getId() == R.id.arrival_addresses_layout && v.isShown()
                && ((ViewGroup) v).getChildCount() > 0)) != null);
        pick(main, ((ViewGroup) row[0]).getChildAt(0), R.id.arrival_address_container, "Арбат 10", "улица Арбат, 10");
        for (int i = 0; i < 10; i++) Start.frames(main); // the map moves to the addresses and draws the route
        assertEquals("улица Мясницкая, 2", OrderProvider.getInstance().getDepartureAddress().getTitle());
        assertTrue(Start.shows(root.findViewById(R.id.departure_address_view), "улица Мясницкая, 2"));

        // a finger's drag of the map towards the theatre (the map's own conversion of its pixels to degrees gives the drag's
        // length), over the map above the pin: the map stays where the finger left it, not pulled back to the route's
        // centre, and the address it looks up there comes into the departure row
        MapViewBase map = Start.find(root, MapViewBase.class::isInstance);
        MapGeoPosition before = map.getCurrentPosition(), origin = map.screenToGeoPosition(360, 400),
                below = map.screenToGeoPosition(360, 500);
        Start.drag(root, 360, 400, 0, Math.round((before.getLatitude() - 55.7601) / (below.getLatitude() - origin.getLatitude()) * 100));
        Start.until(() -> OrderProvider.getInstance().getDepartureAddress() != null
                && !"улица Мясницкая, 2".equals(OrderProvider.getInstance().getDepartureAddress().getTitle()));
        Start.frames(main);
        assertTrue(map.getCurrentPosition().getLatitude() - before.getLatitude() > 0.01);
        assertTrue(Start.shows(root.findViewById(R.id.departure_address_view), OrderProvider.getInstance().getDepartureAddress().getTitle()));
    }

    /**
     * The address header in a state that doesn't animate, collapsed while the service's options (none loaded) offer no
     * destination and expanded once they do, gives the container it sits in the two rows' height back.
     */
    @Test
    public void theHeaderExpandedAgainWithoutAnimationGivesItsContainerBothRows() throws Exception {
        CustomizationCache.getInstance().clearCache();
        TopMenuView header = new TopMenuView(RuntimeEnvironment.getApplication());
        header.setListener((TopMenuView.AddressesListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TopMenuView.AddressesListener.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? false : null)); // isAnimationEnabled: false
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(header);
        header.updateLayoutHeight();
        assertEquals(ScreenUtils.dpToPx(60), container.getLayoutParams().height);
        Start.selectService(); // the service's options, which offer the destination
        header.updateLayoutHeight();
        assertEquals(ScreenUtils.dpToPx(120), container.getLayoutParams().height);
        Start.newProcess(); // ends as a fresh process would: the options were cleared and loaded outside a screen
    }

    /** A stop taken off the route's list leaves each row below it deleting its own stop, not the one now in its old place. */
    @Test
    public void aRowBelowARemovedStopDeletesItsOwnStop() {
        List<AddressBeforeCreating> stops = new ArrayList<>();
        TrackListAdapter adapter = new TrackListAdapter();
        RecyclerView list = routeList(adapter, stops);

        adapter.onStopRemoved(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the delete button of the row that was below it, now in its place
        Start.tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.action_button));
        assertEquals(List.of("Тверская улица, 1", "Лубянка"),
                stops.stream().map(AddressBeforeCreating::getTitle).collect(Collectors.toList()));
    }

    /** A stop dragged to the top of the route's list leaves the first row's button deleting no stop. */
    @Test
    public void theFirstRowAfterADragDeletesNoStop() {
        List<AddressBeforeCreating> stops = new ArrayList<>();
        TrackListAdapter adapter = new TrackListAdapter();
        RecyclerView list = routeList(adapter, stops);

        // the second stop dragged above the departure and dropped, as the list's touch helper does
        TrackTouchCallback drag = new TrackTouchCallback(adapter);
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(1);
        drag.onMove(list, dragged, list.findViewHolderForAdapterPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        drag.clearView(list, dragged);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Start.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_button));
        assertEquals(List.of("улица Мясницкая, 2", "Тверская улица, 1", "улица Арбат, 10", "Лубянка"),
                stops.stream().map(AddressBeforeCreating::getTitle).collect(Collectors.toList()));
    }

    /** The route's list of four stops, put in the adapter and shown on a screen of its own. */
    private static RecyclerView routeList(TrackListAdapter adapter, List<AddressBeforeCreating> stops) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String title : new String[]{"Тверская улица, 1", "улица Мясницкая, 2", "улица Арбат, 10", "Лубянка"}) {
            stops.add(new AddressBeforeCreating(title));
        }
        adapter.setTracks(stops);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** A tap on the address row opens the search, where the text typed in its field (under field) is picked. */
    private static void pick(MainActivity main, View row, int field, String typed, String title) throws Exception {
        View root = main.getWindow().getDecorView();
        Start.tap(row.findViewById(R.id.address_clickable_area));
        Start.frames(main);
        View[] search = new View[1];
        Start.until(() -> (search[0] = Start.find(root, v -> v instanceof MenuComboAddressesView && v.isShown())) != null);
        ((EditText) Start.find(search[0].findViewById(field), v -> v instanceof EditText && v.isShown())).setText(typed);
        View[] item = new View[1];
        Start.until(() -> (item[0] = Start.find(search[0].findViewById(R.id.address_recycler),
                v -> v instanceof AddressView && Start.shows(v, title))) != null);
        Start.frames(main);
        Start.tap(item[0]);
        Start.frames(main);
    }
}
