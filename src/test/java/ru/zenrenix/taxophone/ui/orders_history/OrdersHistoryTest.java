package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import api.ApiClient;
import api.CardApiClient;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import photos.PhotoSelector;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderFeedbackApi;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import server.TaxiServer;
import settings.AuthPrefs;
import startup.InitialDataLoader;

/** The finished ride is listed with its sum in the history opened from the side menu, opens in detail (its photo in the viewer, "repeat" to the main screen) and is deleted from the history on the server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrdersHistoryTest {

    private static final String FISCAL = "ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG"; // the receipts' choice

    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(100);
    }

    @After
    public void stopServer() {
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        server.stop();
        Start.dropOrders();
        OrderProvider.getInstance().getUncreatedOrder().removeAllDestinationAddress();
        PaymentController.getInstance().getPaymentOptions().setUseCashless();
    }

    @Test
    public void theRideIsListedWithItsSumOpenedAndDeleted() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110011");
        String token = AuthPrefs.getAuthToken();
        long id = Start.finishedRide(token);
        String sum = String.valueOf((long) Start.orderState(token, id).getAsJsonObject("bill").get("sum").getAsDouble());

        OrdersHistoryActivity activity = Start.open(OrdersHistoryActivity.class, Start.menuItem(main, R.id.nav_item_orders_history));
        RecyclerView[] rows = new RecyclerView[1];
        Start.until(() -> (rows[0] = activity.findViewById(R.id.history_recycler)) != null && rows[0].getAdapter() != null
                && rows[0].getAdapter().getItemCount() > 0 && rows[0].getChildCount() > 0); // laid out with its rows
        assertTrue(((TextView) rows[0].getChildAt(0).findViewById(R.id.total_amount)).getText().toString().contains(sum));
        Start.tap(rows[0].getChildAt(0));
        Start.until(() -> activity.presenter.getScreenState() == ordershistory.OrdersHistoryScreen.ORDER_DETAIL);

        Start.until(() -> activity.findViewById(R.id.menu_more_options) != null
                && activity.findViewById(R.id.menu_more_options).getHeight() > 0); // the detail shown with its menu
        Start.tap(activity.findViewById(R.id.menu_more_options));
        Start.tap(((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG")).requireView().findViewById(R.id.order_history_delete_order));
        Start.until(() -> activity.presenter.getScreenState() == ordershistory.OrdersHistoryScreen.ORDERS_LIST
                && activity.findViewById(R.id.history_recycler) instanceof RecyclerView list && list.getAdapter().getItemCount() == 0);
        assertEquals(0, ApiClient.getInstance().getOrdersHistory(null, false, null, 30).body()
                .getAsJsonObject("data").getAsJsonArray("orders").size());
    }

    /**
     * A ride tipped twice (two receipts) offers its receipts in a choice from the detail's menu, whose tips entry opens the
     * receipt; the screen recreated (a turn) with the choice open closes it, as the choice has nothing left to offer.
     */
    @Test
    public void theReceiptsChoiceOpensTheReceiptAndClosesWithARecreatedScreen() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110016");
        long id = Start.finishedRide(AuthPrefs.getAuthToken());
        String owner = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        CardForGate bound = (CardForGate) CardManager.bindCard(new CardForGate("4111111111111111", "IVAN PETROV", "12/39", "123"), false, null);
        String card = CardManager.confirmAuthorization(bound, server.lastGateCode(owner)).getCardId();
        for (String tip : new String[]{"50", "70"}) { // the gate's tips, as the finish screen pays them
            CardApiClient.getService().createTipsTransaction(card, owner, JsonParser.parseString("{\"data\": {\"type\": \"tips_by_order\","
                    + " \"attributes\": {\"amount\": \"" + tip + "\", \"order_id\": \"" + id + "\"}}}").getAsJsonObject());
        }
        String receipt = Start.orderState(AuthPrefs.getAuthToken(), id).getAsJsonArray("fiscal_operations").get(0).getAsJsonObject().get("url").getAsString();

        ActivityController<OrdersHistoryActivity> screen = Robolectric.buildActivity(OrdersHistoryActivity.class,
                Start.menuItem(main, R.id.nav_item_orders_history)).setup();
        RecyclerView[] rows = new RecyclerView[1];
        Start.until(() -> (rows[0] = screen.get().findViewById(R.id.history_recycler)) != null && rows[0].getChildCount() > 0);
        Start.tap(rows[0].getChildAt(0));
        for (int open = 0; open < 2; open++) {
            OrdersHistoryActivity activity = screen.get();
            Start.until(() -> activity.findViewById(R.id.menu_more_options) != null
                    && activity.findViewById(R.id.menu_more_options).getHeight() > 0); // the detail shown with its menu
            Start.tap(activity.findViewById(R.id.menu_more_options));
            Start.tap(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG"))
                    .requireView().findViewById(R.id.order_history_fiscal_operations));
            Start.until(() -> activity.getSupportFragmentManager().findFragmentByTag(FISCAL) != null);
            View tips = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(FISCAL)).requireView()
                    .findViewById(R.id.order_history_fiscal_operations_tips);
            Start.until(tips::isShown);
            if (open == 0) { // the tips entry opens the receipt
                Start.tap(tips);
                assertEquals(receipt, Start.started().getDataString());
                Start.until(() -> activity.getSupportFragmentManager().findFragmentByTag(FISCAL) == null);
            }
        }
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag(FISCAL));
    }

    /**
     * A photo sent with the ride's rating (as the finish screen sends them) is listed in the detail and opens in the viewer;
     * "repeat" puts the ride's route on the main screen for a new order.
     */
    @Test
    public void theRidesPhotoOpensFromTheDetail() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110011");
        long id = Start.finishedRide(AuthPrefs.getAuthToken());
        OrderFeedbackApi.sendRatingWithAttributes(null, 5, "Clean car", id, "usual");
        OrderFeedbackApi.sendOrderPhoto(1, PhotoSelector.getInstance().encodeBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)), id);

        OrdersHistoryActivity activity = Start.historyOrder(main);
        RecyclerView[] photos = new RecyclerView[1]; // the detail's views come with its details
        Start.until(() -> (photos[0] = activity.findViewById(R.id.order_history_photos)) != null && photos[0].isShown()
                && photos[0].getAdapter().getItemCount() == 1 && photos[0].getChildCount() == 1);
        View root = activity.getWindow().getDecorView(), photo = photos[0].getChildAt(0);
        Rect seen = new Rect();
        for (int i = 0; i < 2 && !(photo.getGlobalVisibleRect(seen) && seen.height() == photo.getHeight()); i++) {
            Start.swipe(root, root.getWidth() / 2f, root.getHeight() / 2f); // the detail scrolled up to the photo
        }
        Start.tap(photo);
        Intent viewer = Start.started();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(40, BitmapFactory.decodeFile(viewer.getStringExtra("mode")).getWidth()); // the photo, saved

        // "repeat": the main screen's order form takes the ride's route again
        Start.tap(activity.findViewById(R.id.repeat_order));
        Start.until(activity::isFinishing);
        Start.frames(main);
        assertTrue(Start.shows(main.findViewById(R.id.departure_address_view), "Тверская улица, 1"));
        assertTrue(Start.shows(main.findViewById(R.id.arrival_address_views), "улица Арбат, 10"));
    }

    /** The "add feedback" row under an unrated ride's detail opens the feedback form, whose stars, comment and "send" rate the ride on the server. */
    @Test
    public void theRideIsRatedFromTheDetailsFeedbackRow() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110018");
        String token = AuthPrefs.getAuthToken();
        long id = Start.finishedRide(token);
        OrdersHistoryActivity activity = Start.historyOrder(main);
        View[] shownRow = new View[1]; // the detail's views come with its details
        Start.until(() -> (shownRow[0] = activity.findViewById(R.id.order_history_add_comment)) != null && shownRow[0].isShown()
                && shownRow[0].getHeight() > 0);
        View row = shownRow[0], root = activity.getWindow().getDecorView();
        Rect seen = new Rect();
        for (int i = 0; i < 2 && !(row.getGlobalVisibleRect(seen) && seen.height() == row.getHeight()); i++) {
            Start.swipe(root, root.getWidth() / 2f, root.getHeight() / 2f); // the detail scrolled up to the row
        }
        Start.tap(row);
        Start.until(() -> activity.presenter.getScreenState() == ordershistory.OrdersHistoryScreen.ORDER_FEEDBACK);
        RatingBar[] shown = new RatingBar[1];
        Start.until(() -> (shown[0] = activity.findViewById(R.id.finish_order_rating)) != null && shown[0].isShown()
                && shown[0].getWidth() > 0); // the form laid out with its stars
        RatingBar bar = shown[0];
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        Start.tap(root, at[0] + bar.getPaddingLeft() + 0.7f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()),
                at[1] + bar.getHeight() / 2f); // the fourth star
        View link = activity.findViewById(R.id.finish_order_comment_link); // the comment's link, shown with a star set
        Start.until(() -> link.isShown() && link.getAlpha() == 1f);
        Start.tap(link);
        Start.until(() -> activity.presenter.getScreenState() == ordershistory.OrdersHistoryScreen.ORDER_COMMENT
                && activity.findViewById(R.id.order_comment) != null && activity.findViewById(R.id.order_comment).isShown());
        ((EditText) activity.findViewById(R.id.order_comment)).setText("Clean car");
        Start.tap(activity.findViewById(R.id.order_comment_done)); // back to the form
        Start.until(() -> activity.presenter.getScreenState() == ordershistory.OrdersHistoryScreen.ORDER_FEEDBACK);
        Start.tap(activity.findViewById(R.id.finish_order_comment_send));
        Start.until(() -> activity.presenter.getScreenState() == ordershistory.OrdersHistoryScreen.ORDER_DETAIL);
        JsonObject feedback = Start.orderState(token, id).getAsJsonObject("feedback");
        assertEquals(4, feedback.get("rating").getAsInt());
        assertTrue(feedback.get("text").getAsString().contains("Clean car"));
    }

    /** The ride's detail opened again from the list (back between): its map's place holds the one map it shows. */
    @Test
    public void theDetailOpenedAgainHoldsOneMap() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110014");
        Start.finishedRide(AuthPrefs.getAuthToken());
        OrdersHistoryActivity activity = Start.historyOrder(main);
        Start.until(() -> activity.findViewById(R.id.map_view_container) instanceof ViewGroup maps && maps.getChildCount() == 1);
        activity.onBackPressed(); // to the list
        RecyclerView[] rows = new RecyclerView[1];
        Start.until(() -> activity.presenter.getScreenState() == ordershistory.OrdersHistoryScreen.ORDERS_LIST
                && (rows[0] = activity.findViewById(R.id.history_recycler)) != null && rows[0].getChildCount() > 0);
        Start.tap(rows[0].getChildAt(0));
        Start.until(() -> activity.presenter.getScreenState() == ordershistory.OrdersHistoryScreen.ORDER_DETAIL);
        Start.frames(activity);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.map_view_container)).getChildCount());
    }

    /** "Repeat back" puts the ride's route the other way on the main screen; the order sent from there goes with the addresses shown. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 3x phone: the route fits in the map's strip over the tariff's panel, the pin's point rests under it
    public void theReverseRepeatSendsTheAddressesShown() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110012");
        Start.finishedRide(AuthPrefs.getAuthToken());
        OrdersHistoryActivity activity = Start.historyOrder(main);
        Start.until(() -> activity.findViewById(R.id.menu_more_options) != null
                && activity.findViewById(R.id.menu_more_options).getHeight() > 0); // the detail shown with its menu
        Start.tap(activity.findViewById(R.id.menu_more_options));
        Start.tap(((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG")).requireView().findViewById(R.id.order_history_repeat_reverse));
        Start.until(activity::isFinishing);
        View root = main.getWindow().getDecorView();
        Start.tap(root, root.getWidth() - 20, root.getHeight() / 3f); // the side menu the history was opened from: closed by a tap beside it
        Start.frames(main);
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));
        assertTrue(Start.shows(main.findViewById(R.id.departure_address_view), "улица Арбат, 10"));
        assertTrue(Start.shows(main.findViewById(R.id.arrival_address_views), "Тверская улица, 1"));

        CardPaymentManager.transferBalance("card", 1000);
        Start.orderPastTheChecks(main); // the order button, on past the options and the checks' offers
        Intent next = Start.started();
        while (!SelectCrewActivity.class.getName().equals(next.getComponent().getClassName())) { // the main screen the
            if (NewsActivity.class.getName().equals(next.getComponent().getClassName())) { // repeat opens (the one shown),
                Start.open(NewsActivity.class, next).onBackPressed(); // the start's news over it: back
            }
            next = Start.started();
        }
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
        Start.open(SelectCrewActivity.class, next); // the crew selection screen, which sends the order
        Start.until(() -> OrderProvider.getInstance().getActiveOrder() != null);
        JsonArray sent = Start.orderState(AuthPrefs.getAuthToken(), OrderProvider.getInstance().getActiveOrder().getOrderId())
                .getAsJsonArray("addresses");
        assertEquals("улица Арбат, 10", sent.get(0).getAsJsonObject().get("address").getAsString());
        assertEquals("Тверская улица, 1", sent.get(1).getAsJsonObject().get("address").getAsString());
    }
}
