package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.SnackbarContentLayout;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.order.OrderProvider;
import app.orders2.PaymentController;
import requirements.RequirementsRepository;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import ru.zenrenix.taxophone.view.view.PaymentOptionsItemView;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.view.main_menu.AddressView;
import ru.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.EntranceCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView.PickerDateBounds;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/**
 * The order form on the main screen (and the departure's entrance): the choices the client makes there reach
 * the order the server gets.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderFormTest {
    private final TimeZone deviceZone = TimeZone.getDefault();
    private TaxiServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
        activity = Start.mainScreen(server, "+79001110021");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
        // another tariff, tapped in the list: Comfort (own price from 250 to 5000 in steps of 10)
        RecyclerView tariffs = find(CrewTypesMenuView.class).findViewById(R.id.recycler);
        Start.until(() -> tariffs.getChildCount() > 1);
        Start.tap(tariffs.getChildAt(1).findViewById(R.id.clickable));
        idle();
        // its note of the tariff's change, over the foot of the panel for 8 s, closed by its button
        View decor = activity.getWindow().getDecorView();
        Start.tap(Start.find(decor, v -> v instanceof Button && v.getParent() instanceof SnackbarContentLayout));
        Start.until(() -> Start.find(decor, SnackbarContentLayout.class::isInstance) == null);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        Start.dropOrders();
        PaymentController.getInstance().setAuctionFlag(false);
        PaymentController.getInstance().setAuctionCost(0);
        PaymentController.getInstance().getPaymentOptions().setUseCashless();
        PaymentController.getInstance().setCashPreferred(false);
        OrderProvider.getInstance().setComment("");
        OrderProvider.getInstance().getUncreatedOrder().removeAllDestinationAddress();
        OrderProvider.getInstance().getUncreatedOrder().setDepartureTimeNow(true);
        if (OrderProvider.getInstance().getDepartureAddress() != null) {
            OrderProvider.getInstance().getDepartureAddress().setEntranceNumber(null);
        }
        RequirementsRepository.getInstance().clearCrewCache();
        TimeZone.setDefault(deviceZone);
        server.stop();
    }

    @Test
    public void formChoicesReachTheOrder() throws Exception {
        // the pin moved to Arbat 10 takes the address the server's geocoder finds there
        Start.dragPin(activity, new MapGeoPosition(55.7510, 37.5960), "улица Арбат, 10");
        // to Myasnitskaya 2, typed in the destination row's search and picked from the suggestions (an own price needs it)
        View root = activity.getWindow().getDecorView();
        Start.until(() -> Start.find(root, v -> v.getId() == R.id.arrival_addresses_layout && v.isShown() && ((ViewGroup) v).getChildCount() > 0) != null);
        Start.tap(((ViewGroup) Start.find(root, v -> v.getId() == R.id.arrival_addresses_layout && v.isShown())).getChildAt(0)
                .findViewById(R.id.address_clickable_area));
        idle();
        View[] search = new View[1];
        Start.until(() -> (search[0] = Start.find(root, v -> v instanceof MenuComboAddressesView && v.isShown())) != null);
        ((EditText) Start.find(search[0], v -> v instanceof EditText && v.isShown())).setText("Мясницкая 2");
        View[] item = new View[1];
        Start.until(() -> (item[0] = Start.find(search[0].findViewById(R.id.address_recycler),
                v -> v instanceof AddressView && Start.shows(v, "улица Мясницкая, 2"))) != null);
        idle();
        Start.tap(item[0]);
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo().getCostItem().get(0).getCost() > 250);
        double ride = OrderProvider.getInstance().getPreliminaryInfo().getCostItem().get(0).getCost();

        // its entrance, from the departure's entrance field, done from the keyboard
        Start.tap(activity.findViewById(R.id.entrance_clickable_area));
        idle();
        EditText entrance = find(EntranceCommentView.class).findViewById(R.id.entrance_view).findViewById(R.id.entrance_content);
        entrance.setText("3");
        entrance.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // the panel stays at the foot of the screen, the map above it
        View panel = (View) activity.findViewById(R.id.draggable_container).getParent();
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        assertEquals(root.getHeight(), at[1] + panel.getHeight());

        // the next step lists the tariff's options: the child seat and the pet are ticked, each asking for the cost again
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();
        RecyclerView options = find(MenuSelectRequirementsListView.class).findViewById(R.id.requirements_recycler);
        for (String option : new String[] {"Детское кресло", "Животное"}) {
            for (int i = 0; i < options.getChildCount(); i++) {
                if (Start.shows(options.getChildAt(i), option)) {
                    Start.tap(options.getChildAt(i).findViewById(R.id.image_view));
                }
            }
            newCost();
        }
        // the server adds their prices (100 and 150) to Comfort's for the ride
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo().getCostItem().get(0).getCost() == ride + 250);
        Start.until(() -> Start.shows(activity.findViewById(R.id.footer_button), PaymentController.getInstance().formatTotal(ride + 250)));

        // paid in cash, tapped in the payment page swiped to from the options (the page left of them) by a finger
        ViewPager pager = activity.findViewById(R.id.menu_pager);
        Start.swipeSideways(pager, pager.getWidth() / 2f);
        idle();
        Start.tap(Start.find(activity.getWindow().getDecorView(), v -> v instanceof PaymentOptionsItemView
                && Start.shows(v, activity.getString(R.string.statistics_cash_text))).findViewById(R.id.item_payment_options_view));
        idle();

        // (no pre-order: with an own price it is refused, ownPriceOnAPreOrderIsNotSent) a comment, from its row atop the
        // options swiped back to, done from the keyboard
        Start.swipeSideways(pager, -pager.getWidth() / 2f);
        idle();
        Start.tap(options.getChildAt(0).findViewById(R.id.clickable));
        idle();
        EditText comment = find(MenuCommentView.class).findViewById(R.id.menu_comment);
        comment.setText("у второго подъезда");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        newCost();

        // at an own price: tapped in the footer's own-price control, typed, and done with the footer button
        Start.tap(activity.findViewById(R.id.auction_clickable));
        idle();
        ((EditText) find(AuctionAmountView.class).findViewById(R.id.request_view_amnt)).setText("400");
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();

        // the order button, past the options, goes on to the crew selection screen, which sends the order
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();
        Start.tap(activity.findViewById(R.id.footer_button));
        Start.answer(activity.getString(R.string.app_no)); // the checks' offer (cash picked: the bonus account only), no
        JsonObject order = Start.sentOrder();

        assertTrue(order.getAsJsonArray("addresses").get(0).getAsJsonObject().get("address").getAsString().startsWith("улица Арбат, 10*п.3"));
        assertEquals("[{\"id\":1,\"bool_value\":true},{\"id\":2,\"bool_value\":true}]", order.get("attribute_values").toString());
        assertEquals(2, order.get("crew_group").getAsInt());
        assertEquals("у второго подъезда", order.get("comment").getAsString());
        assertTrue(order.get("is_auction").getAsBoolean());
        assertEquals(400, order.getAsJsonObject("bill").get("sum").getAsDouble(), 0.01);
        assertFalse(order.getAsJsonObject("bill").get("cashless").getAsBoolean()); // paid in cash, as picked
    }

    /** "No" to the checks' offer of the client's account opens the payment page; cash tapped there is what the order pays. */
    @Test
    public void noToTheAccountOfferLeavesCashToPick() throws Exception {
        Start.dragPin(activity, new MapGeoPosition(55.7510, 37.5960), "улица Арбат, 10");
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();
        Start.tap(activity.findViewById(R.id.footer_button));
        Start.answer(activity.getString(R.string.app_no)); // the checks' offer: the client's cashless account, no
        idle();
        Start.tap(Start.find(activity.getWindow().getDecorView(), v -> v instanceof PaymentOptionsItemView && v.isShown()
                && Start.shows(v, activity.getString(R.string.statistics_cash_text))).findViewById(R.id.item_payment_options_view));
        idle();
        Start.tap(activity.findViewById(R.id.footer_button));
        Start.answer(activity.getString(R.string.app_no)); // the bonus account, no
        assertFalse(Start.sentOrder().getAsJsonObject("bill").get("cashless").getAsBoolean());
    }

    /** The order's checks refuse an own price on a pre-order with the app's dialog, and the order button sends nothing. */
    @Test
    public void ownPriceOnAPreOrderIsNotSent() throws Exception {
        Start.dragPin(activity, new MapGeoPosition(55.7510, 37.5960), "улица Арбат, 10");
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();
        ViewPager pager = activity.findViewById(R.id.menu_pager);
        Start.swipeSideways(pager, -pager.getWidth() / 2f); // swiped on to the pre-order
        idle();
        Start.tap(find(MenuSelectPreOrderView.class).findViewById(R.id.requirements_switch));
        idle();
        Start.swipeSideways(pager, pager.getWidth() / 2f);
        idle();
        Start.tap(activity.findViewById(R.id.auction_clickable));
        idle();
        ((EditText) find(AuctionAmountView.class).findViewById(R.id.request_view_amnt)).setText("400");
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();

        Start.tap(activity.findViewById(R.id.footer_button));
        idle();
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && Start.shows(dialog.getWindow().getDecorView(), activity.getString(R.string.auction_pre_order_error))));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertNull(OrderProvider.getInstance().getActiveOrder());
    }

    /**
     * A destination picked from the search, and again from the search opened a second time (shown, not faded out),
     * leaves the order button on screen, and a tap on it opens the options.
     */
    @Test
    public void orderButtonStaysAfterADestinationFromTheSearch() throws Exception {
        Start.dragPin(activity, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        View root = activity.getWindow().getDecorView();
        for (String[] pick : new String[][] {{"Мясницкая 2", "улица Мясницкая, 2"}, {"Арбат 10", "улица Арбат, 10"}}) {
            View[] row = new View[1];
            Start.until(() -> (row[0] = Start.find(root, v -> v.getId() == R.id.arrival_addresses_layout && v.isShown()
                    && ((ViewGroup) v).getChildCount() > 0)) != null);
            Start.tap(((ViewGroup) row[0]).getChildAt(0).findViewById(R.id.address_clickable_area));
            idle();
            View search = Start.find(root, v -> v instanceof MenuComboAddressesView && v.isShown());
            assertEquals(1f, search.getAlpha(), 0.01f);
            ((EditText) Start.find(search, v -> v instanceof EditText && v.isShown())).setText(pick[0]);
            RecyclerView list = search.findViewById(R.id.address_recycler);
            View[] item = new View[1];
            Start.until(() -> (item[0] = Start.find(list, v -> v instanceof AddressView && Start.shows(v, pick[1]))) != null);
            idle();
            Start.tap(item[0]);
            idle();
            assertTrue(Start.shows(root.findViewById(R.id.arrival_addresses_layout), pick[1]));
        }

        View button = activity.findViewById(R.id.footer_button);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        assertTrue(button.getHeight() > 0 && at[1] + button.getHeight() <= root.getHeight());
        // and shown: the form, the tariffs and the button are not left faded out
        for (View shown : new View[] {root.findViewById(R.id.arrival_addresses_layout), find(CrewTypesMenuView.class), button}) {
            for (View v = shown; v != root; v = (View) v.getParent()) {
                assertEquals(1f, v.getAlpha(), 0.01f);
            }
        }
        Start.tap(button);
        idle();
        assertTrue(find(MenuSelectRequirementsListView.class).isShown());
    }

    /** Waits for a preliminary cost newer than the one shown now. */
    private void newCost() throws InterruptedException {
        OrderPreliminaryInfo shown = OrderProvider.getInstance().getPreliminaryInfo();
        idle();
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != shown);
    }

    /** A departure moved on the map gives a new preliminary cost, its route starting there. */
    @Test
    public void costFollowsTheDeparture() {
        Start.dragPin(activity, new MapGeoPosition(55.7510, 37.5960), "улица Арбат, 10");
        Start.until(() -> {
            MapGeoPosition[] route = OrderProvider.getInstance().getTrackFromPreliminary();
            return route != null && route.length > 0 && Math.abs(route[0].getLatitude() - 55.7510) < 0.0005;
        });
    }

    /** The second tariff, tapped in the list (set-up), gets a preliminary cost of its own. */
    @Test
    public void costFollowsTheTariff() {
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo().getCostItem().get(0).getCrewGroupId() == 2);
    }

    /** The tapped tariff's row then shows that cost of its own, not what it showed before. */
    @Test
    public void tariffRowShowsItsOwnCost() {
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo().getCostItem().get(0).getCrewGroupId() == 2);
        String cost = PaymentController.getInstance().formatTotal(OrderProvider.getInstance().getPreliminaryInfo().getCostItem().get(0).getCost());
        RecyclerView tariffs = find(CrewTypesMenuView.class).findViewById(R.id.recycler);
        Start.until(() -> tariffs.findViewHolderForAdapterPosition(1) != null
                && Start.shows(tariffs.findViewHolderForAdapterPosition(1).itemView, cost));
    }

    /** An own price outside the tariff's bounds is marked and holds the done button back; a step adds the tariff's step. */
    @Test
    public void ownPriceStaysWithinTheTariffsBounds() throws Exception {
        Start.tap(activity.findViewById(R.id.auction_clickable));
        idle();
        AuctionAmountView auction = find(AuctionAmountView.class);
        EditText amount = auction.findViewById(R.id.request_view_amnt);
        TextView info = auction.findViewById(R.id.auction_info);
        View done = activity.findViewById(R.id.footer_button);
        String error = activity.getString(R.string.auction_cost_error_msg);

        amount.setText("200");
        assertFalse(done.isEnabled());
        assertEquals(error, info.getText().toString());
        amount.setText("5100");
        Start.tap(done); // held back: the page stays
        idle();
        assertTrue(auction.isShown());
        amount.setText("300");
        assertTrue(done.isEnabled());
        assertFalse(error.equals(info.getText().toString()));

        Start.tap(auction.findViewById(R.id.auction_amount_plus));
        assertEquals(310, auction.getValue(), 0.01);
    }

    /**
     * Switched on in the options' next page, a pre-order takes the time picked, on the clock of the departure's zone
     * (Moscow) on a device in another (+5): no warning that it is past, and the order goes to the server with it.
     */
    @Test
    public void preOrderTimeReachesTheOrder() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"));
        Start.dragPin(activity, new MapGeoPosition(55.7510, 37.5960), "улица Арбат, 10");
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();
        ViewPager pager = activity.findViewById(R.id.menu_pager);
        CardPaymentManager.transferBalance("card", 1000); // paid from the account, refilled from a card at the gate
        Start.swipeSideways(pager, -pager.getWidth() / 2f);
        idle();
        MenuSelectPreOrderView preOrder = find(MenuSelectPreOrderView.class);
        Start.tap(preOrder.findViewById(R.id.requirements_switch));
        idle();
        SingleDateAndTimePicker picker = preOrder.findViewById(R.id.requirements_datetime);
        int[] at = new int[2];
        picker.getLocationInWindow(at);
        for (int i = 0; i < 3; i++) { // three steps later than the earliest time, tapped in its upper half
            Start.tap(picker.getRootView(), at[0] + picker.getWidth() / 2f, at[1] + picker.getHeight() / 4f);
        }
        String picked = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(picker.getDate());

        // the order button, past the options, goes on to the crew selection screen, which sends the order
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();
        Start.answer(activity.getString(R.string.app_yes)); // the checks' offers: the client's cashless account, yes
        Start.answer(activity.getString(R.string.app_no)); // and the bonus account, no
        Dialog warning = ShadowDialog.getLatestDialog();
        assertFalse(warning != null && Start.shows(warning.getWindow().getDecorView(), activity.getString(R.string.activity_main_order_in_past_warning)));
        JsonObject order = Start.sentOrder();
        assertTrue(order.get("is_prior").getAsBoolean());
        assertEquals(picked, order.get("source_time").getAsString());
    }

    /** While the crew selection screen sends a pre-order, its note already tells the time picked. */
    @Test
    public void aPreOrderBeingSentShowsItsTime() throws Exception {
        Start.dragPin(activity, new MapGeoPosition(55.7510, 37.5960), "улица Арбат, 10");
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();
        ViewPager pager = activity.findViewById(R.id.menu_pager);
        CardPaymentManager.transferBalance("card", 1000);
        Start.swipeSideways(pager, -pager.getWidth() / 2f);
        idle();
        MenuSelectPreOrderView preOrder = find(MenuSelectPreOrderView.class);
        Start.tap(preOrder.findViewById(R.id.requirements_switch));
        idle();
        Start.tap(activity.findViewById(R.id.footer_button));
        idle();
        synchronized (ReflectionHelpers.getField(server, "lock")) { // the server answers the order only after the checks
            Start.tap(activity.findViewById(R.id.footer_button));
            idle();
            Start.answer(activity.getString(R.string.app_yes));
            Start.answer(activity.getString(R.string.app_no));
            ShadowChoreographer.setPaused(true);
            SelectCrewActivity crew = Start.open(SelectCrewActivity.class, Start.started());
            assertNull(OrderProvider.getInstance().getActiveOrder()); // not created yet
            Date sent = OrderProvider.getInstance().getUncreatedOrder().getDepartureTimeInDateFormat();
            assertEquals(crew.getString(R.string.pre_order_accepted_message,
                            new SimpleDateFormat("HH:mm dd.MM.yy", Locale.getDefault()).format(sent)),
                    ((TextView) crew.findViewById(R.id.info_message)).getText().toString());
        }
    }

    /**
     * A pre-order is taken from the service's lead time (30 min) up to the end of its last day (7 days on), in the
     * time of the departure's zone.
     */
    @Test
    public void preOrderTimeStaysWithinTheServicesLimits() {
        Start.until(() -> OrderProvider.getInstance().getUncreatedOrder().getDepartureTimezone() != null);
        long now = System.currentTimeMillis();
        int shift = OrderProvider.getInstance().getUncreatedOrder().getDepartureTimezone().getOffset()
                - TimeZone.getDefault().getOffset(now) / 60_000;
        Calendar min = PickerDateBounds.getMinDate();
        Calendar max = PickerDateBounds.getMaxDate(true);
        long lead = (min.getTimeInMillis() - now) / 60_000 - shift;
        assertTrue("lead " + lead, lead >= 29 && lead <= 31);
        Calendar lastDay = (Calendar) min.clone();
        lastDay.add(Calendar.DATE, 8);
        assertEquals(lastDay.get(Calendar.DAY_OF_YEAR), max.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, max.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, max.get(Calendar.MINUTE));
    }

    private <T extends View> T find(Class<T> type) {
        return type.cast(Start.find(activity.getWindow().getDecorView(), type::isInstance));
    }

    /** Runs the app for a moment of its clock, drawing its window (Start.frames). */
    private void idle() throws InterruptedException {
        Start.frames(activity);
    }
}
