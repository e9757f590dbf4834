package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;

import app.orders2.PaymentController;
import auth.AuthManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import ru.zenrenix.taxophone.view.view.PaymentOptionsItemView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToPaymentOptionView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/** What the order form chose for paying goes with the order the server creates. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderPaymentsTest {
    private TaxiServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
        // the client the server's data gives PARTNER (and its bonus of 100) from its first log-in, at Tverskaya 1 (ride 150)
        main = Start.mainScreen(server, "+79001113366");
        Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        Start.dropOrders();
        PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        options.setUseBonus(false);
        options.setBonusSum(0);
        options.setUseCashless();
        PaymentController.getInstance().setPayWithCard(false);
        PaymentController.getInstance().setCardChanged(false);
        OrderProvider.getInstance().resetAll(); // its draft took the order's address, which the next main screen would open on
        server.stop();
    }

    /** Bonus switched on with a sum typed on the payment page's bonus page: the server's bill for the order takes that sum off. */
    @Test
    public void theBonusChosenInTheFormIsPaidOnTheOrder() throws Exception {
        // the order button, then the payment page swiped to (left of the options): paid in cash, and its bonus row
        Start.tap(main.findViewById(R.id.footer_button));
        Start.frames(main);
        View pager = main.findViewById(R.id.menu_pager), root = main.getWindow().getDecorView();
        Start.swipeSideways(pager, pager.getWidth() / 2f);
        Start.frames(main);
        Start.tap(Start.find(root, v -> v instanceof PaymentOptionsItemView && v.isShown()
                && Start.shows(v, main.getString(R.string.statistics_cash_text))).findViewById(R.id.item_payment_options_view));
        Start.frames(main);
        java.util.function.Predicate<View> bonusRow = v -> v instanceof LinkToPaymentOptionView && v.isShown()
                && Start.shows(v, main.getString(R.string.select_payment_options_bonus));
        Start.tap(Start.find(root, bonusRow).findViewById(R.id.clickable));
        Start.frames(main);
        // system back on the bonus page returns to the payment page, whose bonus row opens it again
        MenuBonusView bonus = Start.find(root, v -> v instanceof MenuBonusView && v.isShown());
        main.onBackPressed();
        Start.frames(main);
        assertTrue(!bonus.isShown() && Start.find(root, bonusRow) != null);
        Start.tap(Start.find(root, bonusRow).findViewById(R.id.clickable));
        Start.frames(main);
        // the bonus page: switched on, its own sum, 60 typed
        assertTrue(bonus.isShown());
        assertNull(Start.find(root, v -> v instanceof PaymentOptionsItemView && v.isShown())); // alone, no payment row under it
        Start.tap(bonus.findViewById(R.id.bonus_switch));
        Start.frames(main);
        Start.tap(bonus.findViewById(R.id.bonus_view_custom_usage));
        Start.frames(main);
        ((EditText) bonus.findViewById(R.id.bonus_selected_value)).setText("60");
        // done, then the order button, which goes on to the crew selection screen that sends the order
        Start.tap(main.findViewById(R.id.footer_button));
        Start.frames(main);
        Start.tap(main.findViewById(R.id.footer_button));
        Start.frames(main);
        JsonObject bill = Start.sentOrder().getAsJsonObject("bill");
        assertEquals(60.0, bill.get("bonus_sum").getAsDouble(), 0.01);
        assertFalse(bill.get("cashless").getAsBoolean());
    }

    /** The bonus switch's thumb dragged to its end follows the finger and switches the bonus on only when the finger lifts. */
    @Test
    public void theBonusSwitchDraggedOnTurnsOnWhenLetGo() throws Exception {
        Start.frames(main); // the bonus block faded in
        TaxophoneSwitchView bonus = main.findViewById(R.id.bonuses_button).findViewById(R.id.taxophone_checkbox_switch);
        View root = main.getWindow().getDecorView();
        int[] at = new int[2];
        bonus.getLocationInWindow(at);
        float x = at[0] + 8, y = at[1] + bonus.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * i, MotionEvent.ACTION_MOVE, x + 8 * i, y, 0));
        }
        assertFalse(bonus.isChecked()); // mid-drag
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + 24, y, 0));
        Start.until(bonus::isChecked);
    }

    /** A touch on the bonus switch whose finger slid only up or down leaves it as it was, and a tap then switches it on. */
    @Test
    public void theBonusSwitchTakesATapAfterATouchThatSlidNotSideways() throws Exception {
        Start.frames(main); // the bonus block faded in
        TaxophoneSwitchView bonus = main.findViewById(R.id.bonuses_button).findViewById(R.id.taxophone_checkbox_switch);
        View root = main.getWindow().getDecorView();
        int[] at = new int[2];
        bonus.getLocationInWindow(at);
        float x = at[0] + bonus.getWidth() / 2f, y = at[1] + bonus.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, y + 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y + 2, 0));
        assertFalse(bonus.isChecked());
        Start.tap(bonus);
        Start.until(bonus::isChecked);
    }

    /** Cash picked on the payment page and "yes" to the order checks' bonus offer: the server's bill spends the bonus. */
    @Test
    public void theBonusOffersYesSpendsTheBonus() throws Exception {
        Start.tap(main.findViewById(R.id.footer_button)); // the order button: the tariff's options
        Start.frames(main);
        Start.tap(main.findViewById(R.id.footer_button)); // and on past them
        Start.answer(main.getString(R.string.app_no)); // the checks' offer of the cashless account, no: the payment page
        Start.frames(main);
        Start.tap(Start.find(main.getWindow().getDecorView(), v -> v instanceof PaymentOptionsItemView && v.isShown()
                && Start.shows(v, main.getString(R.string.statistics_cash_text))).findViewById(R.id.item_payment_options_view));
        Start.frames(main);
        Start.tap(main.findViewById(R.id.footer_button));
        Start.answer(main.getString(R.string.app_yes)); // the bonus account (100 of it), yes
        assertEquals(100.0, Start.sentOrder().getAsJsonObject("bill").get("bonus_sum").getAsDouble(), 0.01);
    }

    /**
     * The app's own rules for the order it sends (OrderManager.applyBonusSettings, applyPaymentSettings): a bonus sum above
     * the ride's preliminary cost is cut to it; a card not among the client's cards is not sent.
     */
    @Test
    public void theBonusIsCappedAtTheCostAndAForeignCardIsDropped() {
        PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        options.setUseCash();
        options.setUseBonus(true);
        options.setBonusSum(500);
        options.setUseCard("999");
        OrderProvider.getInstance().generateGuid();
        OrderForCreatingResponse created = OrderProvider.getInstance().createOrder().blockingGet();
        assertTrue(new com.google.gson.Gson().toJson(created), created.isOrderSuccessfullyCreated());
        JsonObject bill = Start.orderState(AuthManager.getInstance().getAccessToken(), created.getOrderId()).getAsJsonObject("bill");
        assertEquals(150.0, bill.get("bonus_sum").getAsDouble(), 0.01);
        assertFalse(bill.get("client_use_bank_card").getAsBoolean());
    }
}
