package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.promotion.PromotionFacade;
import app.promostore.PromoPreferences;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import auth.AuthManager;
import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import server.TaxiServer;
import ru.zenrenix.taxophone.Start;

/** A referral link that opens the app keeps its code for sign-up, and its promo code; a favourite's shortcut. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeepLinkTest {

    @Test
    public void referralLinkOpeningTheAppKeepsItsCode() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://taxophone.invalid/invite?ref=FRIEND42&code=PROMO15"));
        Robolectric.buildActivity(InitialActivity.class, link).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FRIEND42", AuthManager.getInstance().getAccount());
        assertEquals("PROMO15", PromotionFacade.getInstance().getDefaultLinkCode());
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        PromoPreferences.clearLinkData();
    }

    /**
     * A promo link opened by a signed-in client in a new process goes on to the first run's guide with no log-in, and
     * past it to the main screen, where its code is applied: the next order goes out with it.
     */
    @Test
    public void aLinkOpenedWhileSignedInNeedsNoLogInAndItsCodeGoesWithTheNextOrder() throws Exception {
        TaxiServer server = Start.server(15_000);
        try {
            Start.mainScreen(server, "+79001110353");
            Start.newProcess();
            MainActivity main = mainAfterGuide(new Intent(Intent.ACTION_VIEW, Uri.parse("https://taxophone.invalid/promo?code=WELCOME")), true);
            Start.until(() -> "WELCOME".equals(PromotionFacade.getInstance().getCodeTitle())
                    && OrderProvider.getInstance().getPreliminaryInfo() != null);

            Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1"); // the departure (the checks ask for one)
            PaymentController.getInstance().getPaymentOptions().setUseCash();
            CardPaymentManager.transferBalance("card", 1000); // the account refilled from a card at the gate
            Start.orderPastTheChecks(main); // the order button, on past the options and the checks' offers
            Start.started(); // the crew selection screen, which sends the order
            long id = OrderProvider.getInstance().createOrder().blockingGet().getOrderId();
            assertEquals("WELCOME", Start.orderState(AuthManager.getInstance().getAccessToken(), id).get("promo_code").getAsString());
        } finally {
            Start.closeScreens();
            Start.dropOrders();
            server.stop();
        }
    }

    /**
     * A favourite the client keeps on the server gets a launcher shortcut on the main screen; opened after another
     * new-process start, the shortcut sets the favourite as the trip's destination, shown on the main screen at once.
     */
    @Test
    public void aFavouritesShortcutSetsItsAddressAfterARestart() throws Exception {
        TaxiServer server = Start.server(15_000);
        try {
            Start.mainScreen(server, "+79001110354");
            ClientInfoManager.getInstance().updateClientInfo(null, null, null, null, null, List.of(new ClientInfo.Favourite(
                    "Home", null, "улица Арбат, 10", null, null, null, 55.7510, 37.5960))).blockingGet(); // saved on another phone
            Start.newProcess();
            Application app = RuntimeEnvironment.getApplication();
            mainAfterGuide(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), true);
            ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
            Start.until(() -> !shortcuts.getDynamicShortcuts().isEmpty());
            assertEquals("Home", shortcuts.getDynamicShortcuts().get(0).getShortLabel());
            Intent shortcut = shortcuts.getDynamicShortcuts().get(0).getIntent();

            Start.newProcess();
            MainActivity main = mainAfterGuide(shortcut, false);
            Start.until(() -> OrderProvider.getInstance().getUncreatedOrder().getDestinationAddress() != null);
            Start.frames(main);
            assertTrue(Start.shows(main.findViewById(R.id.arrival_addresses_layout), "улица Арбат, 10"));
        } finally {
            Start.closeScreens();
            OrderProvider.getInstance().getUncreatedOrder().removeAllDestinationAddress();
            server.stop();
        }
    }

    /** Opens InitialActivity with the intent and, once the user closes the first run's guide, the main screen it opens. */
    private static MainActivity mainAfterGuide(Intent intent, boolean firstRun) {
        Robolectric.buildActivity(InitialActivity.class, intent).setup();
        Intent next = Start.started();
        while (next.getComponent() == null) { // the start's own permission request
            next = Start.started();
        }
        if (firstRun) {
            Start.tap(Start.open(GuidesActivity.class, next).findViewById(R.id.guides_close));
            next = Start.started();
        }
        return Start.open(MainActivity.class, next);
    }
}
