package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;

import api.ApiClient;
import app.order.OrderProvider;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import server.TaxiServer;
import tellato.VtmSelector;

/** Job 6 on an auction order: the tracking screen gets the drivers' offers, and the one the client accepts takes the order at its price. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AuctionTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(15_000);
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
    }

    @After
    public void tearDown() {
        ShadowChoreographer.setPaused(false);
        server.stop();
    }

    @Test
    public void acceptedOfferTakesTheOrderAtItsPrice() {
        Start.selectService();
        String token = Start.logIn(server, "+79002220030");
        VtmSelector vtms = VtmSelector.getInstance();
        vtms.setSelectedCity(vtms.getSelectedVtmInGroup().getCities().get(0)); // as the city list sets it
        vtms.selectCityInAllVtms(vtms.getSelectedCity());
        ApiClient.getInstance().post(TaxophoneApiParamsKeeper.updateClientInfoRequest(), ApiClient.tokenParams(token),
                JsonParser.parseString("{\"name\": \"Anna\", \"email\": \"anna@example.com\"}").getAsJsonObject()); // a filled profile
        JsonObject request = JsonParser.parseString("{\"crew_group_id\": 1, \"is_auction\": true, \"auction_cost\": 300,"
                + " \"addresses\": [{\"lat\": 55.7573, \"lon\": 37.6139}, {\"lat\": 55.7510, \"lon\": 37.5960}]}").getAsJsonObject();
        long order = ApiClient.getInstance().createOrder(token, UUID.randomUUID().toString(), request).body()
                .getAsJsonObject("data").get("order_id").getAsLong();

        Robolectric.buildActivity(InitialActivity.class).setup();
        SelectCrewActivity activity = Start.open(SelectCrewActivity.class, Start.started());
        // the offers the order's polls bring; the list's accept button tells the screen the crew (its AuctionListener)
        Start.until(() -> OrderProvider.getInstance().getActiveOrder() != null
                && OrderProvider.getInstance().getActiveOrder().getAuctionDrivers() != null
                && !OrderProvider.getInstance().getActiveOrder().getAuctionDrivers().isEmpty());
        Map<Long, Double> prices = new HashMap<>();
        for (JsonElement d : state(token, order).getAsJsonArray("auction_drivers")) {
            prices.put(d.getAsJsonObject().get("crew_id").getAsLong(), d.getAsJsonObject().get("driver_cost").getAsDouble());
        }
        long accepted = OrderProvider.getInstance().getActiveOrder().getAuctionDrivers().get(0).getId();
        activity.onDriverAccepted((int) accepted);

        JsonObject[] taken = new JsonObject[1];
        Start.until(() -> (taken[0] = state(token, order)).has("crew_info"));
        assertEquals(accepted, taken[0].getAsJsonObject("crew_info").get("crew_id").getAsLong());
        assertEquals(prices.get(accepted), taken[0].getAsJsonObject("bill").get("sum").getAsDouble(), 0.01);
    }

    private static JsonObject state(String token, long order) {
        return ApiClient.getInstance().getOrderState(token, String.valueOf(order), false, null, false, false, false, false,
                null, null).body().getAsJsonObject("data");
    }
}
