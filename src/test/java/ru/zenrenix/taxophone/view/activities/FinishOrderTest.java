package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;

import api.ApiClient;
import app.order.OrderProvider;
import app.orders.OrderStateStore;
import app.orders2.PaymentController;
import dialogs.ConfirmDialog;
import photos.PhotoSelector;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderFeedbackApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import server.TaxiServer;
import settings.AuthPrefs;
import startup.InitialDataLoader;

/** A finished ride opens the finish screen with its cost; the user's stars and comment reach the server. */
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
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        Start.dropOrders();
        // the ride is over for later tests too, as when the user leaves the finish screen
        OrderProvider.getInstance().clearActiveOrder();
        PaymentController.getInstance().clearCache();
        PhotoSelector.getInstance().clear(); // the photos picked for the ride's feedback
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
        String sum = String.valueOf((long) Start.orderState(token, id).getAsJsonObject("bill").get("sum").getAsDouble());
        Start.until(() -> ((TextView) activity.findViewById(R.id.statistics_cost)).getText().toString().contains(sum));

        ((RatingBar) activity.findViewById(R.id.finish_order_rating)).setRating(4);
        ((EditText) activity.findViewById(R.id.order_comment)).setText("Clean car");
        // the ride's payment notice covers the button for a while after the order's update: the user taps once it has gone
        Start.until(() -> Start.find(activity.getWindow().getDecorView(), v -> v instanceof Snackbar.SnackbarLayout) == null);
        Start.tap(activity.findViewById(R.id.finish_order_comment_and_button));

        Start.until(activity::isFinishing); // the screen leaves once the server took the feedback
        JsonObject feedback = Start.orderState(token, id).getAsJsonObject("feedback");
        assertEquals(4, feedback.get("rating").getAsInt());
        assertTrue(feedback.get("text").getAsString().contains("Clean car"));
    }

    /**
     * A photo added to the rated ride that fails to send (the network gone) is sent again by the failure dialog's "repeat":
     * it fails again and says so, the screen not left as if the photo had gone.
     */
    @Test
    public void aPhotoThatFailedToSendIsSentAgainOnRepeat() throws Exception {
        String token = Start.logIn(server, "+79003334488");
        Start.selectService();
        long id = Start.finishedRide(token);
        OrderFeedbackApi.sendRatingWithAttributes(null, 5, "Clean car", id, "usual"); // rated on the finish screen before
        OrderProvider orders = OrderProvider.getInstance();
        orders.setActiveOrder(id);
        orders.observeOrderState().blockingFirst();

        Activity orderScreen = Robolectric.buildActivity(Activity.class).setup().get();
        FinishOrderActivity.startReadyToProcess(orderScreen);
        screen = Robolectric.buildActivity(FinishOrderActivity.class, shadowOf(orderScreen).getNextStartedActivity()).setup();
        FinishOrderActivity activity = screen.get();
        ViewGroup content = activity.findViewById(R.id.finish_order_content_container);
        Start.until(() -> content.getChildCount() > 0 && content.getChildAt(0) instanceof FinishOrderCompletionView);
        String rate = activity.getString(R.string.rate_app_dialog_msg, activity.getString(R.string.app_name));
        Start.until(() -> dialog(activity, rate) != null); // the app asks to be rated once the client's rides have come: not now
        Start.tap(((AlertDialog) dialog(activity, rate).getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        File photo = new File(activity.getCacheDir(), "ride.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoSelector.getInstance().setPhotoPaths(List.of(photo.getPath())); // the photo picked in the gallery
        server.stop(); // the network gone
        Start.until(() -> Start.find(activity.getWindow().getDecorView(), v -> v instanceof Snackbar.SnackbarLayout) == null);
        Start.tap(activity.findViewById(R.id.finish_order_comment_and_button));

        String failed = activity.getString(R.string.feedback_send_failure_msg);
        ConfirmDialog[] shown = new ConfirmDialog[1];
        for (int failures = 0; failures < 2; failures++) { // the send, then its repeat
            ConfirmDialog before = shown[0];
            Start.until(() -> (shown[0] = dialog(activity, failed)) != null && shown[0] != before || activity.isFinishing());
            assertFalse(activity.isFinishing());
            Start.tap(((AlertDialog) shown[0].getDialog()).getButton(failures == 0 ? DialogInterface.BUTTON_POSITIVE
                    : DialogInterface.BUTTON_NEGATIVE));
        }
    }

    /**
     * The ride tracked from the orders button is rated and leaves the current orders; the main screen shows the client's
     * next order.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theNextOrderShowsOnTheMainScreenAfterTheRatedRide() throws Exception {
        long id = finishScreenOfARideTrackedFromTheOrdersButton("+79003334466");
        String token = AuthPrefs.getAuthToken();
        FinishOrderActivity finish = screen.get();
        ViewGroup content = finish.findViewById(R.id.finish_order_content_container);
        Start.until(() -> content.getChildCount() > 0 && content.getChildAt(0) instanceof FinishOrderCompletionView);
        String sum = String.valueOf((long) Start.orderState(token, id).getAsJsonObject("bill").get("sum").getAsDouble());
        for (int shown = 0; shown < 3_000; shown += 100) { // the ride's sum from the first frame on, the order's updates coming
            assertTrue(((TextView) finish.findViewById(R.id.statistics_cost)).getText().toString().contains(sum));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // meanwhile the client's info has loaded and the app offers sharing after the ride: the user goes back from it
        Start.open(SharingActivity.class, Start.started()).onBackPressed();
        ((RatingBar) finish.findViewById(R.id.finish_order_rating)).setRating(5);
        Start.tap(finish.findViewById(R.id.finish_order_comment_and_button));

        Start.open(MainActivity.class, Start.started());
        screen.close(); // as the system does with the finished screen: its finish-time poll ends
        // the ride has left the client's current orders: a new start opens, past the first run's guide, the main screen (not the ride's
        // finish), whose side menu opens the profile
        Start.newProcess();
        Intent start = Start.launch();
        GuidesActivity guides = Start.open(GuidesActivity.class, start); // the first run's guide, closed once laid out
        Start.until(() -> guides.findViewById(R.id.guides_close).getWidth() > 0);
        Start.tap(guides.findViewById(R.id.guides_close));
        MainActivity next = Start.open(MainActivity.class, Start.started());
        DrawerLayout drawer = next.findViewById(R.id.drawer_layout);
        Start.until(() -> drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED); // the form is ready
        Start.open(UserInfoActivity.class, Start.menuItem(next, R.id.menu_header_clickable)).onBackPressed();
        View root = next.getWindow().getDecorView();
        Start.tap(root, root.getWidth() - 20, root.getHeight() / 3f); // the side menu, closed by a tap beside it
        Start.frames(next);
        long nextId = Start.order(token); // the next ride, from the second device
        Start.until(() -> CreatedOrders.getInstance().getOrders().stream().anyMatch(o -> o.getOrderId() == nextId));
        Start.until(() -> Start.shows(next.findViewById(R.id.orders_button), "1")); // the one current order
        Start.tap(next.findViewById(R.id.orders_clickable));
        CurrentOrdersActivity current = Start.open(CurrentOrdersActivity.class, Start.started());
        Start.until(() -> current.view.getCurrentOrders().stream().anyMatch(o -> ((CreatedOrder) o).getOrderId() == nextId));
    }

    /**
     * A finger on the fourth star's left half (the bar reads 3.5, which it rounds up) rates the ride 4: the comment under the
     * bar is the one for 4 stars, not the negative one for 3.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aTouchOnTheFourthStarRatesFour() throws Exception {
        finishScreenOfARideTrackedFromTheOrdersButton("+79003334477");
        FinishOrderActivity finish = screen.get();
        RatingBar[] shown = new RatingBar[1];
        Start.until(() -> (shown[0] = finish.findViewById(R.id.finish_order_rating)) != null && shown[0].isShown()
                && shown[0].getWidth() > 0); // the completion view laid out with its stars
        RatingBar bar = shown[0];
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        Start.tap(bar.getRootView(), at[0] + bar.getPaddingLeft() + 0.64f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()),
                at[1] + bar.getHeight() / 2f);
        assertEquals(4f, bar.getRating(), 0f);
        assertEquals(finish.getString(R.string.drivers_rating_positive_text),
                ((TextView) finish.findViewById(R.id.finish_order_rating_comment)).getText().toString());
    }

    /**
     * After a ride paid by the bound card, the finish screen shows the ride's sum from its first frame; the user tips the
     * driver from that card and the gate keeps the tip as the order's receipt.
     */
    @Test
    public void aTipIsPaidByCardAfterARidePaidByCard() throws Exception {
        String token = Start.logIn(server, "+79001110031");
        Start.selectService();
        CardForGate bound = (CardForGate) CardManager.bindCard(new CardForGate("4111111111111111", "IVAN PETROV", "12/39", "123"), false, null);
        CardManager.confirmAuthorization(bound, server.lastGateCode(InitialDataLoader.getInstance().getStoredPaymentGateOwner()));
        PaymentController.getInstance().startCardLoad(); // the cards as the payment list loads them
        Start.until(() -> !PaymentController.getInstance().getCardsStorage().isEmpty());
        String card = PaymentController.getInstance().getCardsStorage().get(0).getCardId();
        JsonObject ride = JsonParser.parseString("{\"crew_group_id\": 1, \"addresses\": [{\"lat\": 55.7573, \"lon\": 37.6139},"
                + " {\"lat\": 55.7510, \"lon\": 37.5960}], \"auto_payment\": {\"pay_system\": \"card\", \"card_id\": \"" + card + "\"}}")
                .getAsJsonObject();
        long id = ApiClient.getInstance().createOrder(token, UUID.randomUUID().toString(), ride).body()
                .getAsJsonObject("data").get("order_id").getAsLong();
        Start.until(() -> "finished".equals(Start.orderState(token, id).get("state").getAsString()));
        OrderProvider.getInstance().setActiveOrder(id);
        OrderProvider.getInstance().observeOrderState().blockingFirst();

        Activity orderScreen = Robolectric.buildActivity(Activity.class).setup().get();
        FinishOrderActivity.startReadyToProcess(orderScreen);
        screen = Robolectric.buildActivity(FinishOrderActivity.class, shadowOf(orderScreen).getNextStartedActivity()).setup();
        FinishOrderActivity activity = screen.get();
        String sum = String.valueOf((long) Start.orderState(token, id).getAsJsonObject("bill").get("sum").getAsDouble());
        for (int shown = 0; shown < 3_000; shown += 100) { // the ride's sum from the first frame on, the order's updates coming
            assertTrue(((TextView) activity.findViewById(R.id.statistics_cost)).getText().toString().contains(sum));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        Start.until(() -> activity.findViewById(R.id.finish_order_award_link) != null
                && activity.findViewById(R.id.finish_order_award_link).isShown());
        Start.tap(activity.findViewById(R.id.finish_order_award_link).findViewById(R.id.clickable));
        ViewGroup award = activity.findViewById(R.id.award_view_award);
        View page = activity.findViewById(R.id.finish_order_award_view);
        Start.until(() -> page.isShown() && page.getAlpha() == 1f); // the tips page has faded in and is set up
        EditText amount = Start.find(award, v -> v instanceof EditText);
        amount.setText("100");
        Start.until(() -> activity.findViewById(R.id.finish_order_comment_and_button).isEnabled());
        Start.tap(activity.findViewById(R.id.finish_order_comment_and_button));

        Start.until(() -> Start.orderState(token, id).getAsJsonArray("fiscal_operations").size() > 0);
        JsonObject receipt = Start.orderState(token, id).getAsJsonArray("fiscal_operations").get(0).getAsJsonObject();
        assertEquals("tips", receipt.get("kind").getAsString());
        JsonObject tip;
        try (InputStream in = new URL(receipt.get("url").getAsString()).openStream()) {
            tip = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("data").getAsJsonObject("attributes");
        }
        assertEquals(100, tip.get("amount").getAsDouble(), 0.01);
        assertEquals(card, tip.get("card_id").getAsString());
        assertEquals(String.valueOf(id), tip.get("order_id").getAsString());
    }

    /** The tip left for an order is kept for that order and read back for it. */
    @Test
    public void aSavedTipIsReadBackForItsOrder() {
        Start.selectService();
        OrderStateStore.saveOrderTip("42", 150.5);
        assertEquals(150.5, OrderStateStore.getOrderTip("42"), 0.001);
    }

    /**
     * Logs in with the phone, orders from a second device and follows the ride from the main screen's orders button to its
     * finish screen, which {@link #screen} holds; returns the order's id.
     */
    private long finishScreenOfARideTrackedFromTheOrdersButton(String phone) throws Exception {
        server.stop();
        server = Start.server(1_500); // each state long enough to be seen
        MainActivity main = Start.mainScreen(server, phone);
        long id = Start.order(AuthPrefs.getAuthToken()); // from a second device
        Start.until(() -> Start.shows(main.findViewById(R.id.orders_button), "1"));
        Start.tap(main.findViewById(R.id.orders_clickable));
        CurrentOrdersActivity list = Start.open(CurrentOrdersActivity.class, Start.started());
        RecyclerView orders = list.findViewById(R.id.orders_recycler);
        Start.until(() -> orders.getAdapter() != null && orders.getAdapter().getItemCount() == 1
                && orders.findViewHolderForAdapterPosition(0) != null); // the list laid out with its row
        Start.tap(orders.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_orders_view));
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
        Start.open(SelectCrewActivity.class, Start.started());
        screen = Robolectric.buildActivity(FinishOrderActivity.class, Start.started()).setup(); // the ride is over
        return id;
    }

    /** The screen's shown dialog with the message, or null. */
    private static ConfirmDialog dialog(FinishOrderActivity screen, String message) {
        Fragment shown = screen.getSupportFragmentManager().findFragmentByTag(ConfirmDialog.AlertDialogBuilder.getDefaultTag());
        if (shown instanceof ConfirmDialog && ((ConfirmDialog) shown).getDialog() != null && ((ConfirmDialog) shown).getDialog().isShowing()) {
            TextView text = ((ConfirmDialog) shown).getDialog().findViewById(android.R.id.message);
            return text != null && message.contentEquals(text.getText()) ? (ConfirmDialog) shown : null;
        }
        return null;
    }
}
