package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import api.ApiClient;
import app.order.OrderProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import server.TaxiServer;

/** Job 9: a finished ride opens the finish screen with its cost; the user's stars and comment reach the server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FinishOrderTest {
    private TaxiServer server;
    private ActivityController<FinishOrderActivity> screen;

    @Before
    public void startServer() throws Exception {
        server = Start.server(100);
    }

    @After
    public void stopServer() {
        if (screen != null) {
            screen.close(); // as the system does with the finished screen: its 10 s finish-time poll ends, which would clear later tests' active orders
        }
        server.stop();
    }

    @Test
    public void theRideIsRatedAndTheRatingReachesTheServer() {
        String token = Start.logIn(server, "+79003334455");
        Start.selectService();
        long id = Start.finishedRide(token);
        OrderProvider orders = OrderProvider.getInstance();
        orders.setActiveOrder(id);
        orders.observeOrderState().blockingFirst(); // the order screen's last poll, which saw it finished

        Activity orderScreen = Robolectric.buildActivity(Activity.class).setup().get();
        FinishOrderActivity.startReadyToProcess(orderScreen); // as the order screen opens it once the ride is over
        screen = Robolectric.buildActivity(FinishOrderActivity.class, shadowOf(orderScreen).getNextStartedActivity()).setup();
        FinishOrderActivity activity = screen.get();
        ViewGroup content = activity.findViewById(R.id.finish_order_content_container);
        Start.until(() -> content.getChildCount() > 0 && content.getChildAt(0) instanceof FinishOrderCompletionView);
        String sum = String.valueOf((long) order(token, id).getAsJsonObject("bill").get("sum").getAsDouble());
        Start.until(() -> ((TextView) activity.findViewById(R.id.statistics_cost)).getText().toString().contains(sum));

        ((RatingBar) activity.findViewById(R.id.finish_order_rating)).setRating(4);
        ((EditText) activity.findViewById(R.id.order_comment)).setText("Clean car");
        activity.findViewById(R.id.finish_order_comment_and_button).performClick();

        Start.until(activity::isFinishing); // the screen leaves once the server took the feedback
        JsonObject feedback = order(token, id).getAsJsonObject("feedback");
        assertEquals(4, feedback.get("rating").getAsInt());
        assertTrue(feedback.get("text").getAsString().contains("Clean car"));
    }

    private static JsonObject order(String token, long id) {
        return ApiClient.getInstance().getOrderState(token, String.valueOf(id), false, null, false, false, false, false, null, null)
                .body().getAsJsonObject("data");
    }
}
