package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.order.OrderProvider;
import ru.zenrenix.taxophone.ActiveOrder;
import server.TaxiServer;

/** Job 6: the order screen tracks the client's active order, whose state it polls from the server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SelectCrewActivityTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = ActiveOrder.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tracksActiveOrder() throws Exception {
        long orderId = ActiveOrder.create(ActiveOrder.login(server, "79001234568"));
        OrderProvider orders = OrderProvider.getInstance();
        orders.observeOrders().blockingFirst();
        orders.setActiveOrder(orderId);
        orders.observeOrderState().blockingFirst(); // the main screen polls it before opening the order

        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class).setup().get();

        assertTrue(ActiveOrder.await(() -> "new".equals(orders.getActiveOrder().getState()), 10_000));
        assertEquals(orderId, orders.getActiveOrder().getOrderId());
        assertTrue(!activity.isFinishing());
    }
}
