package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import api.ApiClient;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.TaxiServer;
import settings.AuthPrefs;

/** Job 10: the finished ride is listed in the history opened from the side menu, opens in detail and is deleted from the history on the server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrdersHistoryTest {

    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(100);
    }

    @After
    public void stopServer() {
        server.stop();
        for (CreatedOrder order : new ArrayList<>(CreatedOrders.getInstance().getOrders())) { // the main screen's polls
            CreatedOrders.getInstance().remove(order); // kept the ride; a later start would open it
        }
    }

    @Test
    public void theRideIsListedOpenedAndDeleted() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110011");
        Start.finishedRide(AuthPrefs.getAuthToken());

        OrdersHistoryActivity activity = Start.open(OrdersHistoryActivity.class,
                Start.menuItem(main, R.id.nav_item_orders_history));
        RecyclerView[] list = new RecyclerView[1]; // the list's view is added once the screen has its state
        Start.until(() -> (list[0] = activity.findViewById(R.id.history_recycler)) != null && list[0].getAdapter() != null
                && list[0].getAdapter().getItemCount() > 0);
        list[0].measure(0, 0);
        list[0].layout(0, 0, 1000, 2000);
        list[0].getChildAt(0).performClick();
        Start.until(() -> activity.presenter.getScreenState() == ordershistory.OrdersHistoryScreen.ORDER_DETAIL);

        activity.presenter.getOrdersAdapter().onDeleteOrder(null);
        Start.until(() -> activity.presenter.getScreenState() == ordershistory.OrdersHistoryScreen.ORDERS_LIST
                && list[0].getAdapter().getItemCount() == 0);
        assertEquals(0, ApiClient.getInstance().getOrdersHistory(null, false, null, 30).body()
                .getAsJsonObject("data").getAsJsonArray("orders").size());
    }
}
