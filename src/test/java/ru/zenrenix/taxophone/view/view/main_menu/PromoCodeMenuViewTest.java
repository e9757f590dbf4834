package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import api.ApiClient;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import clientinfo.ClientInfoManager;
import app.promotion.PromotionFacade;
import auth.AuthManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import ru.zenrenix.taxophone.view.view.PaymentOptionsItemView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.TaxiServer;

/** In the order form: a promo code the client types on the payment page's code page is activated, then goes with the order. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PromoCodeMenuViewTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        Start.dropOrders();
        PromotionFacade.getInstance().setSelectedCode("");
        PaymentController.getInstance().getPaymentOptions().setUseCashless();
        server.stop();
    }

    @Test
    public void aPromoCodeTypedInTheFormGoesWithTheOrder() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110031");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);

        // the payment page's codes row opens the code page; each typed code is checked, a known one's bonus shown
        openCodes(main);
        PromoCodeMenuView codes = Start.find(main.getWindow().getDecorView(), PromoCodeMenuView.class::isInstance);
        assertNull(Start.find(main.getWindow().getDecorView(), v -> v instanceof PaymentOptionsItemView && v.isShown())); // alone
        EditText field = codes.findViewById(R.id.referral_edit);
        TextView status = codes.findViewById(R.id.referral_status);
        field.setText("nosuch"); // a code the service does not know is marked wrong
        String wrong = main.getString(R.string.fragment_referral_code_wrong_value);
        Start.until(() -> status.isShown() && wrong.contentEquals(status.getText()));
        field.setText("welcome");
        Start.until(() -> status.isShown() && status.getText().toString().contains("200"));
        // the code page lists it at once, and a tap on its row picks it
        RecyclerView list = codes.findViewById(R.id.payment_options_referral_codes_available);
        Start.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        Start.tap(list.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("WELCOME", PromotionFacade.getInstance().getCodeTitle());

        // the service holds it for the client now, with its one use, to be picked for an order
        JsonObject held = ApiClient.getInstance().getClientPromoCodes(AuthManager.getInstance().getAccessToken(),
                ClientInfoManager.getInstance().getClientInfo().getId()).body().getAsJsonObject("data")
                .getAsJsonArray("promo_codes").get(0).getAsJsonObject();
        assertEquals("WELCOME", held.get("name").getAsString());
        assertEquals(1, held.get("left").getAsInt());

        // system back from the code page returns to the payment page (not the pager's back under it) and the
        // page opened again has it picked; it goes with the order, used up
        main.onBackPressed();
        Start.until(() -> !codes.isShown());
        openCodes(main);
        assertEquals("WELCOME", PromotionFacade.getInstance().getCodeTitle());
        // the code page's done (the footer button) goes back to the payment page, whose order button orders it, paid from
        // the client's account (refilled from a card at the gate) as the checks offer
        Start.frames(main);
        Start.tap(main.findViewById(R.id.footer_button));
        Start.frames(main);
        CardPaymentManager.transferBalance("card", 1000);
        Start.tap(main.findViewById(R.id.footer_button));
        Start.answer(main.getString(R.string.app_yes)); // the checks' offers: the client's cashless account, yes
        Start.answer(main.getString(R.string.app_no)); // and the bonus account, no
        assertEquals("WELCOME", Start.sentOrder().get("promo_code").getAsString());
        String token = AuthManager.getInstance().getAccessToken();
        assertEquals(0, ApiClient.getInstance().getClientPromoCodes(token, ClientInfoManager.getInstance().getClientInfo().getId())
                .body().getAsJsonObject("data").getAsJsonArray("promo_codes").size());
    }

    /** The order panel dragged up on the code page takes the gesture to its end and stays on the screen. */
    @Test
    public void theCodePageDraggedUpStays() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110032");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
        MainMenuView2 menu = Start.find(main.getWindow().getDecorView(), MainMenuView2.class::isInstance);
        openCodes(main);
        PromoCodeMenuView codes = Start.find(main.getWindow().getDecorView(), PromoCodeMenuView.class::isInstance);
        // the order panel dragged up takes the gesture to its end (it crashed in onHide, its containers unset) and
        // stays on the screen (the drag's hideWarning took the whole menu off it)
        View panel = menu.findViewById(R.id.draggable_container);
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        Start.drag(panel.getRootView(), at[0] + 100, at[1] + 20, 0, -400); // by a finger, through the window
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(codes.isShown());
    }

    /**
     * From Tverskaya 1 (the pin moved there: the order button waits for a departure), taps the order button, swipes its
     * options on to the payment page (left of them) and taps its promo code row.
     */
    private static void openCodes(MainActivity main) throws InterruptedException {
        if (Start.find(main.getWindow().getDecorView(), v -> v instanceof LinkToPaymentOptionView && v.isShown()) == null) {
            Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
            Start.tap(main.findViewById(R.id.footer_button));
            Start.frames(main);
            View pager = main.findViewById(R.id.menu_pager);
            Start.swipeSideways(pager, pager.getWidth() / 2f);
            Start.frames(main);
        }
        View[] row = new View[1];
        Start.until(() -> (row[0] = Start.find(main.getWindow().getDecorView(),
                v -> v instanceof LinkToPaymentOptionView && v.isShown())) != null);
        Start.tap(row[0].findViewById(R.id.clickable));
        Start.until(() -> Start.find(main.getWindow().getDecorView(), v -> v instanceof PromoCodeMenuView && v.isShown()) != null);
    }
}
