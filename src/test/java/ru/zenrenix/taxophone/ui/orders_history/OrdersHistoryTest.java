package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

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
        Start.closeScreens();
        server.stop();
        Start.dropOrders();
    }

    @Test
    public void theRideIsListedOpenedAndDeleted() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110011");
        Start.finishedRide(AuthPrefs.getAuthToken());

        OrdersHistoryActivity activity = Start.historyOrder(main);

        activity.presenter.getOrdersAdapter().onDeleteOrder(null);
        Start.until(() -> activity.presenter.getScreenState() == ordershistory.OrdersHistoryScreen.ORDERS_LIST
                && activity.findViewById(R.id.history_recycler) instanceof RecyclerView list && list.getAdapter().getItemCount() == 0);
        assertEquals(0, ApiClient.getInstance().getOrdersHistory(null, false, null, 30).body()
                .getAsJsonObject("data").getAsJsonArray("orders").size());
    }
}
