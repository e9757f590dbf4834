package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.orders2.PaymentController;
import auth.AuthManager;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/** Job 5's payment part: what the order form chose for paying goes with the order the server creates. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderPaymentsTest {
    private TaxiServer server;
    private PaymentOptions options;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
        Start.logIn(server, "79001112255");
        Start.selectService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.pin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1"); // the departure the server asks for
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
        options = PaymentController.getInstance().getPaymentOptions();
        options.setUseCash();
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
        if (options != null) {
            options.setUseBonus(false);
            options.setBonusSum(0);
            options.setUseCash();
        }
    }

    /** Bonus switched on with a sum in the form: the server's bill for the order takes that sum off. */
    @Test
    public void theBonusChosenInTheFormIsPaidOnTheOrder() {
        options.setUseBonus(true);
        options.setBonusSum(100);
        assertEquals(100.0, Start.orderState(AuthManager.getInstance().getAccessToken(), order()).getAsJsonObject("bill")
                .get("bonus_sum").getAsDouble(), 0.01);
    }

    /** A bonus sum above the ride's preliminary cost is cut to it; a card not among the client's cards is not sent. */
    @Test
    public void theBonusIsCappedAtTheCostAndAForeignCardIsDropped() {
        options.setUseBonus(true);
        options.setBonusSum(500);
        options.setUseCard("999");
        JsonObject bill = Start.orderState(AuthManager.getInstance().getAccessToken(), order()).getAsJsonObject("bill");
        assertEquals(150.0, bill.get("bonus_sum").getAsDouble(), 0.01);
        assertFalse(bill.get("client_use_bank_card").getAsBoolean());
    }

    private static long order() {
        OrderProvider.getInstance().generateGuid();
        OrderForCreatingResponse created = OrderProvider.getInstance().createOrder().blockingGet();
        assertTrue(new com.google.gson.Gson().toJson(created), created.isOrderSuccessfullyCreated());
        return created.getOrderId();
    }
}
