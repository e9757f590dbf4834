/*
 * Runs each test against a local TaxiServer started by Start, with a user logged in. The
 * repository is a singleton, so it is cleared after each test, and its loaded reasons do not carry
 * over to the next test. Orders are created through Start and cancelled through OrderManager, the
 * same way the app cancels them, and then the server's order state is read back.
 */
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
    /**
     * Set when a test stops the server itself, so tearDown does not stop it a second time.
     */
    private boolean stopped;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
        token = Start.logIn(server, "79001112266");
    }

    @After
    public void tearDown() {
        // Resets the singleton, so the next test loads its reasons again.
        CancelReasonsRepository.getInstance().clearInstance();
        if (!stopped) server.stop();
    }

    /** The reasons are asked for once: loading again with the server gone still completes with them. */
    @Test
    public void theReasonsAreLoadedOnceAndKept() {
        CancelReasonsRepository repository = CancelReasonsRepository.getInstance();
        repository.loadReasons().blockingAwait();
        // With the server gone, the second load can complete only from the reasons already held.
        server.stop();
        stopped = true;
        repository.loadReasons().blockingAwait();
        // The test server offers three reasons.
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
        // A reason that holds only text the client wrote.
        own.setCustomReason("Нашёл попутчика");

        long first = Start.order(token);
        // An order cancelled right after it is made has a fee of exactly 0.
        assertEquals(0.0, (Double) repository.loadFee(first).blockingGet(), 0.0);
        cancel(first, listed);
        long second = Start.order(token);
        // Each reason cancels its own order, so both stored reasons can be read back separately.
        cancel(second, own);

        // For a listed reason, the server's abort_reason holds that reason's name.
        assertEquals(listed.getName(), Start.orderState(token, first).get("abort_reason").getAsString());
        assertEquals("Нашёл попутчика", Start.orderState(token, second).get("abort_reason").getAsString());
    }

    private static void cancel(long id, OrderCancelReason reason) throws Exception {
        // The order holds only its id and the reason, which is all that cancelOrder is given here.
        CreatedOrder order = new CreatedOrder();
        order.setOrderId(id);
        order.setOrderCancelReason(reason);
        new OrderManager().cancelOrder(order);
    }
}
