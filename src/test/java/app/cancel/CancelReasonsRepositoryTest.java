package app.cancel;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import api.ApiClient;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import server.TaxiServer;

/** Cancelling with a reason: the service's reasons, the fee, and what the server keeps as the reason. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CancelReasonsRepositoryTest {
    private TaxiServer server;
    private String token;
    private boolean stopped;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
        token = Start.logIn(server, "79001112266");
    }

    @After
    public void tearDown() {
        CancelReasonsRepository.getInstance().clearInstance();
        if (!stopped) server.stop();
    }

    /** The reasons are asked for once: loading again with the server gone still completes with them. */
    @Test
    public void theReasonsAreLoadedOnceAndKept() {
        CancelReasonsRepository repository = CancelReasonsRepository.getInstance();
        repository.loadReasons().blockingAwait();
        server.stop();
        stopped = true;
        repository.loadReasons().blockingAwait();
        assertEquals(3, repository.getCancelReasons().size());
    }

    /** A new order costs nothing to cancel; a listed reason goes by its id, the client's own words as the comment. */
    @Test
    public void aListedReasonGoesByIdAndOwnWordsAsTheComment() throws Exception {
        CancelReasonsRepository repository = CancelReasonsRepository.getInstance();
        repository.loadReasons().blockingAwait();
        @SuppressWarnings("unchecked")
        OrderCancelReason listed = ((List<OrderCancelReason>) repository.getCancelReasons()).get(1);
        OrderCancelReason own = new OrderCancelReason();
        own.setCustomReason("Нашёл попутчика");

        long first = newOrder();
        assertEquals(0.0, (Double) repository.loadFee(first).blockingGet(), 0.0);
        cancel(first, listed);
        long second = newOrder();
        cancel(second, own);

        assertEquals(listed.getName(), state(first).get("abort_reason").getAsString());
        assertEquals("Нашёл попутчика", state(second).get("abort_reason").getAsString());
    }

    private long newOrder() {
        JsonObject order = new JsonObject();
        com.google.gson.JsonArray addresses = new com.google.gson.JsonArray();
        JsonObject point = new JsonObject();
        point.addProperty("lat", 55.751);
        point.addProperty("lon", 37.618);
        addresses.add(point);
        order.add("addresses", addresses);
        order.addProperty("crew_group_id", 1);
        return ApiClient.getInstance().createOrder(token, java.util.UUID.randomUUID().toString(), order).body()
                .getAsJsonObject("data").get("order_id").getAsLong();
    }

    private static void cancel(long id, OrderCancelReason reason) throws Exception {
        CreatedOrder order = new CreatedOrder();
        order.setOrderId(id);
        order.setOrderCancelReason(reason);
        new OrderManager().cancelOrder(order);
    }

    private JsonObject state(long id) {
        return ApiClient.getInstance().getOrderState(token, String.valueOf(id), false, null, false, false, false, false, null, null)
                .body().getAsJsonObject("data");
    }
}
