package ru.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderProvider;
import orders.CurrentOrdersTab;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import server.TaxiServer;

/** Job 8: the current orders list shows the client's active order and opens it on the order screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CurrentOrdersTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsActiveOrderAndOpensIt() throws Exception {
        Start.selectService();
        long orderId = Start.order(Start.logIn(server, "79001234567"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurrentOrdersActivity.class) // as launch(MainActivity, ORDERS)
                .putExtra("class_name", "MainActivity").putExtra("display_type", CurrentOrdersTab.ORDERS.ordinal());
        CurrentOrdersActivity activity = Robolectric.buildActivity(CurrentOrdersActivity.class, intent).setup().get();

        Start.until(() -> !activity.view.getCurrentOrders().isEmpty());
        assertEquals(orderId, ((CreatedOrder) activity.view.getCurrentOrders().get(0)).getOrderId());

        RecyclerView list = activity.findViewById(R.id.orders_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_orders_view).performClick();
        assertEquals(orderId, OrderProvider.getInstance().getActiveOrder().getOrderId());
        assertEquals(SelectCrewActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
