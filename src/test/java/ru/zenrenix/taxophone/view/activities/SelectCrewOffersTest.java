package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import api.ApiClient;
import app.order.OrderProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.AuctionDriversAdapter;
import server.TaxiServer;

/** What the client does on the tracking screen while the order is searched: picks a driver's bid on an auction order. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectCrewOffersTest {
    private TaxiServer server;
    private String token;
    private long order;
    private SelectCrewActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Start.server(30_000);
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
        token = Start.client(server, "79003330020");
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        server.stop();
        Start.dropOrders();
        OrderProvider.getInstance().resetAll(); // its draft took the order's addresses, which the next order would go to
    }

    /** On an auction order the nearby drivers bid; the one the client accepts gets the order at its price and the client's chat messages. */
    @Test
    public void theAcceptedBidsDriverGetsTheOrder() throws Exception {
        open("\"crew_group_id\": 1, \"is_auction\": true, \"auction_cost\": 300");
        RecyclerView[] bids = new RecyclerView[1]; // the panel's list of bids, laid out on the screen
        Start.until(() -> (bids[0] = activity.findViewById(R.id.auction_drivers_recycler)) != null && bids[0].isShown()
                && bids[0].getHeight() > 0 && bids[0].getChildCount() > 0);
        CrewInfo picked = ((AuctionDriversAdapter) bids[0].getAdapter()).getCrews().get(0);
        View bid = bids[0].getChildAt(0);
        // its countdown: the seconds left of the bid's two minutes (the server's times are Moscow's, whatever the device's zone)
        TextView left = bid.findViewById(R.id.auction_process_value);
        Start.until(() -> left.getText().toString().matches("\\d+"));
        assertTrue(left.getText().toString(), Integer.parseInt(left.getText().toString()) > 0
                && Integer.parseInt(left.getText().toString()) <= 120);
        Start.tap(bid.findViewById(R.id.auction_crew_accepted));

        Start.until(() -> Start.orderState(token, order).has("crew_info") && Start.orderState(token, order).get("crew_info").isJsonObject());
        assertEquals(picked.getId(), Start.orderState(token, order).getAsJsonObject("crew_info").get("crew_id").getAsInt());
        assertEquals(picked.getDriverCost(), Start.orderState(token, order).getAsJsonObject("bill").get("sum").getAsDouble(), 0.001);
        // the screen leaves the bids for the crew's view
        Start.until(() -> !bids[0].isShown() && Start.find(activity.getWindow().getDecorView(), v -> v.getId() == R.id.crew_number
                && v.isShown() && v.getHeight() > 0 && ((TextView) v).getText().toString().contains(picked.getCarNumber())) != null);

        // a touch on the map beside the orders button (left of its title) opens nothing
        View title = activity.findViewById(R.id.orders_title);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        Start.tap(title.getRootView(), title.getRootView().getWidth() / 4f, at[1] + title.getHeight() / 2f);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // the client writes to the driver, then closes the chat: the order can be cancelled again
        View chat = activity.findViewById(R.id.chat_button);
        Start.until(chat::isShown);
        Start.tap(chat.findViewById(R.id.chat_button_clickable));
        Start.until(() -> { View shown = activity.findViewById(R.id.message_txt); return shown != null && shown.isShown() && shown.getHeight() > 0; });
        EditText field = activity.findViewById(R.id.message_txt);
        Start.tap(field);
        field.setText("I am at the entrance");
        Start.tap(activity.findViewById(R.id.send_message));
        Start.until(() -> chat().toString().contains("I am at the entrance"));
        RecyclerView messages = activity.findViewById(R.id.messages_recycler);
        Start.until(() -> messages.getHeight() > 0 && Start.shows(messages, "I am at the entrance"));
        // the crew sets off to the client: the chat stays open through the state's change
        Start.until(() -> "moving_to_source_address".equals(OrderProvider.getInstance().getActiveOrder().getState()));
        Start.frames(activity);
        Start.frames(activity);
        assertTrue(field.isShown() && Start.shows(messages, "I am at the entrance"));
        activity.onBackPressed();
        Start.until(() -> activity.findViewById(R.id.order_cancel_button) != null && activity.findViewById(R.id.order_cancel_button).isShown());
        // the panel and the status view under it have their heights back
        Start.until(() -> activity.findViewById(R.id.select_crew_activity_bottom_container).getHeight() > 0
                && activity.findViewById(R.id.select_crew_activity_main_container).getHeight() > 0);
        // the client taps cancel: the crew has set off, so it asks about the fee; no keeps the order
        Start.tap(activity.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back));
        Start.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Start.answer(activity.getString(R.string.app_no));
        assertEquals("moving_to_source_address", Start.orderState(token, order).get("state").getAsString());
    }

    /** The order's chat messages as the server holds them. */
    private JsonArray chat() {
        Map<String, String> params = ApiClient.tokenParams(token);
        params.put("order_id", String.valueOf(order));
        return ApiClient.getInstance().get(TaxophoneApiParamsKeeper.getChatMessagesByOrderRequest(), params).body()
                .getAsJsonObject("data").getAsJsonArray("messages");
    }

    /** The client has the order (the given fields, Tverskaya 1 to Arbat 10) and starts the app, which opens it. */
    private void open(String fields) {
        JsonObject body = JsonParser.parseString("{" + fields + ", \"addresses\": [{\"lat\": 55.7573, \"lon\": 37.6139},"
                + " {\"lat\": 55.7510, \"lon\": 37.5960}]}").getAsJsonObject();
        order = ApiClient.getInstance().createOrder(token, UUID.randomUUID().toString(), body).body()
                .getAsJsonObject("data").get("order_id").getAsLong();
        OrderProvider.getInstance().loadOrders().blockingAwait(); // the start's order sync, whatever an earlier test left
        Robolectric.buildActivity(InitialActivity.class).setup();
        activity = Start.open(SelectCrewActivity.class, Start.started());
    }
}
