/*
 * Two tests check the list of active orders reached from the main screen's orders button. Each
 * test starts its own server with a different argument, so the server is set inside the test and
 * tearDown stops whichever one exists. The first test creates two orders and waits for the button
 * to show 2. It then checks the list order by id, taps the second row and expects it to become the
 * active order on the tracking screen. The second test waits for an order's crew to be assigned
 * and checks the status text its row shows. tearDown also unpauses frames and drops the orders, so
 * neither carries into the next test.
 */
package ru.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderProvider;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import server.TaxiServer;
import settings.AuthPrefs;

/** The main screen's orders button lists the client's two active orders; the one tapped opens on the tracking screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CurrentOrdersTest {
    /**
     * Assigned in each test rather than in a setup method, and tearDown dereferences it, so every
     * test must set it first.
     */
    private TaxiServer server;

    @After
    public void tearDown() {
        Start.closeScreens();
        // Undoes the pause set in the first test, because the shadow's paused state is static and
        // would otherwise hold for later tests.
        ShadowChoreographer.setPaused(false);
        server.stop();
        // Called after the server stops, so the next test starts with no orders from this one.
        Start.dropOrders();
    }

    @Test
    public void theMainScreensOrdersButtonListsTheActiveOrdersAndOpensOne() throws Exception {
        server = Start.server(60_000);
        MainActivity main = Start.mainScreen(server, "+79001110011");
        String token = AuthPrefs.getAuthToken();
        // Created in this order, so the expected list below is first, then second.
        long first = Start.order(token);
        long second = Start.order(token);
        // The badge must read 2 before the tap, which shows that both orders have reached the
        // client.
        Start.until(() -> Start.shows(main.findViewById(R.id.orders_button), "2"));
        Start.tap(main.findViewById(R.id.orders_clickable));
        CurrentOrdersActivity activity = Start.open(CurrentOrdersActivity.class, Start.started());

        Start.until(() -> activity.view.getCurrentOrders().size() == 2);
        // The screen's own list is read through its view field. Each entry is cast to CreatedOrder
        // to get its id.
        assertEquals(List.of(first, second), List.of(((CreatedOrder) activity.view.getCurrentOrders().get(0)).getOrderId(),
                ((CreatedOrder) activity.view.getCurrentOrders().get(1)).getOrderId())); // by time, then id
        RecyclerView list = activity.findViewById(R.id.orders_recycler);
        Start.until(() -> list.findViewHolderForAdapterPosition(1) != null); // laid out
        // Position 1 is the second order, which is why the active order is later expected to be
        // second and not first.
        Start.tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_orders_view));
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
        SelectCrewActivity crew = Start.open(SelectCrewActivity.class, Start.started());
        Start.until(() -> Start.shows(crew.getWindow().getDecorView(), "Эконом")); // the order's tariff
        // The active order matches the tapped position, so the tap picked the row and not simply
        // the first order.
        assertEquals(second, OrderProvider.getInstance().getActiveOrder().getOrderId());
    }

    /** An order with a crew is listed with its crew's arrival (the order's own arrival time). */
    @Test
    public void anAssignedOrderIsListedWithItsArrival() throws Exception {
        server = Start.server(20_000);
        MainActivity main = Start.mainScreen(server, "+79001110011");
        // Only one order exists, so the row at position 0 below is this order.
        Start.order(AuthPrefs.getAuthToken());
        // Waiting for the assigned state first means the list opens already showing an order with
        // a crew.
        Start.until(() -> CreatedOrders.getInstance().getOrders().size() == 1
                && "crew_assigned".equals(CreatedOrders.getInstance().getOrders().get(0).getState()));
        Start.tap(main.findViewById(R.id.orders_clickable));
        CurrentOrdersActivity activity = Start.open(CurrentOrdersActivity.class, Start.started());
        RecyclerView list = activity.findViewById(R.id.orders_recycler);
        Start.until(() -> list.findViewHolderForAdapterPosition(0) != null); // listed and laid out
        assertEquals(activity.getString(R.string.available_crews_time_to_arrive_now_2), // its time is the order's: passed
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.order_status)).getText().toString());
        // The state is checked again after reading the row, so the text came from an assigned
        // order and not from one that changed meanwhile.
        assertEquals("crew_assigned", CreatedOrders.getInstance().getOrders().get(0).getState());
    }
}
