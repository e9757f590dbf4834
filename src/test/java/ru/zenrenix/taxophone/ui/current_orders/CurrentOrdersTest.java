package ru.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;

import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderProvider;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import server.TaxiServer;
import settings.AuthPrefs;

/** Job 8: the main screen's orders button lists the client's two active orders; the one tapped opens on the tracking screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CurrentOrdersTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        server.stop();
        Start.dropOrders();
    }

    @Test
    public void theMainScreensOrdersButtonListsTheActiveOrdersAndOpensOne() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110011");
        String token = AuthPrefs.getAuthToken();
        long first = Start.order(token);
        long second = Start.order(token);
        Start.until(() -> Start.shows(main.findViewById(R.id.orders_button), "2"));
        main.findViewById(R.id.orders_clickable).performClick();
        CurrentOrdersActivity activity = Start.open(CurrentOrdersActivity.class, Start.started());

        Start.until(() -> activity.view.getCurrentOrders().size() == 2);
        assertEquals(List.of(first, second), List.of(((CreatedOrder) activity.view.getCurrentOrders().get(0)).getOrderId(),
                ((CreatedOrder) activity.view.getCurrentOrders().get(1)).getOrderId())); // by time, then id
        RecyclerView list = activity.findViewById(R.id.orders_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_orders_view).performClick();
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
        SelectCrewActivity crew = Start.open(SelectCrewActivity.class, Start.started());
        Start.until(() -> Start.shows(crew.getWindow().getDecorView(), "Эконом")); // the order's tariff
        assertEquals(second, OrderProvider.getInstance().getActiveOrder().getOrderId());
    }
}
