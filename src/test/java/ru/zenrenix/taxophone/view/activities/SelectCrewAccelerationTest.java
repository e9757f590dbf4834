package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import org.robolectric.shadows.ShadowDialog;

import api.ApiClient;
import app.order.OrderProvider;
import requirements.RequirementsRepository;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import server.TaxiServer;

/**
 * The speed-up offers on the tracking screen: while the order is searched the client opens the panel, which
 * lists the order tariff's speed-up options, picks one and accepts; the order update carries it to the server. Then
 * the client cancels the order.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectCrewAccelerationTest {
    private TaxiServer server;
    private String token;
    private long order;

    @Before
    public void setUp() throws Exception {
        server = Start.server(600_000); // no crew takes the order (and closes the panel) while the test runs
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
        token = Start.client(server, "79003330010");
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        RequirementsRepository.getInstance().clearCrewCache(); // the panel's options, with the pick
        Start.dropOrders();
        server.stop();
    }

    /**
     * On a delivery order (the tariff with speed-ups) the panel closed with nothing picked opens again; the first
     * speed-up, accepted, goes on the order and its price;
     * a cancel after it shows only the cancel's dialog (no auction's, no second cancel's).
     */
    @Test
    public void theAcceptedSpeedUpRaisesTheOrdersPrice() throws Exception {
        JsonObject body = JsonParser.parseString("{\"crew_group_id\": 3, \"addresses\": [{\"lat\": 55.7573, \"lon\": 37.6139},"
                + " {\"lat\": 55.7510, \"lon\": 37.5960}]}").getAsJsonObject();
        order = ApiClient.getInstance().createOrder(token, UUID.randomUUID().toString(), body).body()
                .getAsJsonObject("data").get("order_id").getAsLong();
        double price = Start.orderState(token, order).getAsJsonObject("bill").get("sum").getAsDouble();
        OrderProvider.getInstance().loadOrders().blockingAwait(); // the start's order sync, whatever an earlier test left
        Robolectric.buildActivity(InitialActivity.class).setup();
        SelectCrewActivity activity = Start.open(SelectCrewActivity.class, Start.started());

        View speedUp = activity.findViewById(R.id.acceleration_button);
        Start.until(speedUp::isShown);
        Start.tap(speedUp.findViewById(R.id.order_button_clickable_back));
        RecyclerView[] options = new RecyclerView[1];
        Start.until(() -> (options[0] = activity.findViewById(R.id.accelerations_recycler)) != null && options[0].isShown()
                && options[0].getChildCount() == 2);
        View panel = Start.find(activity.getWindow().getDecorView(), OrderAccelerationsView.class::isInstance);
        Start.tap(activity.findViewById(R.id.accelerate_button)); // nothing picked: the footer closes the panel
        View dim = activity.findViewById(R.id.transparent_black_background), card = Start.find(activity.getWindow().getDecorView(),
                OrderStatusView.class::isInstance); // the shade over the map while the panel is open, the card of the speed-up
        Start.until(() -> panel.getVisibility() == View.GONE && !dim.isShown() && speedUp.isShown() && card.getAlpha() == 1f);
        Start.tap(speedUp.findViewById(R.id.order_button_clickable_back)); // and the speed-up opens it again
        Start.until(() -> panel.getVisibility() == View.VISIBLE && options[0].isShown() && options[0].getChildCount() == 2);
        assertTrue(Start.shows(options[0].getChildAt(0), "+50 ₽ к цене"));
        assertTrue(Start.shows(options[0].getChildAt(1), "+100 ₽ к цене"));
        Start.frames(activity); // the panel has come to rest
        Start.tap(options[0].getChildAt(0).findViewById(R.id.item_requirements_view));
        Start.until(() -> Start.shows(activity.findViewById(R.id.accelerate_button), activity.getString(R.string.accelearation_button_applay_msg)));
        Start.tap(activity.findViewById(R.id.accelerate_button));

        Start.until(() -> Start.orderState(token, order).getAsJsonObject("bill").get("sum").getAsDouble() > price);
        assertTrue(Start.orderState(token, order).getAsJsonArray("attribute_values").contains(JsonParser.parseString("{\"id\": 6, \"bool_value\": true}")));
        activity.onBackPressed(); // the user closes the speed-up panel
        Start.until(() -> panel.getVisibility() == View.GONE); // the panel's close animation has ended
        Start.until(activity.findViewById(R.id.order_cancel_button)::isShown); // the order, still searched, can be cancelled

        // the user cancels it with a reason: the server aborts it, and the screen tells it with that reason alone
        Start.tap(activity.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back));
        RecyclerView[] reasons = new RecyclerView[1];
        Start.until(() -> (reasons[0] = activity.findViewById(R.id.cancel_reasons_recycler)) != null
                && reasons[0].isShown() && reasons[0].getChildCount() > 0);
        String reason = ((TextView) reasons[0].getChildAt(0).findViewById(R.id.item_requirements_title)).getText().toString();
        Start.tap(reasons[0].getChildAt(0).findViewById(R.id.item_requirements_view));
        Start.tap(activity.findViewById(R.id.cancel_reasons_close_button));
        Start.until(() -> "aborted".equals(Start.orderState(token, order).get("state").getAsString()));
        Start.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(R.id.order_aborted_title) != null && Start.shows(d.getWindow().getDecorView(), reason)));
        long end = System.currentTimeMillis() + 3_000; // the cancel's answers have come
        Start.until(() -> System.currentTimeMillis() > end);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }
}
