package ru.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.promostore.PromoPreferences;
import app.push.PushMessagingService;
import app.promotion.PromotionFacade;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import push.PushProvider;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SharingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(15_000);
    }

    @After
    public void stopServer() {
        Start.closeScreens();
        PromotionFacade.getInstance().setLinkedCode("");
        PromotionFacade.getInstance().setDefaultCode("");
        PromotionFacade.getInstance().clearBonusState();
        PushProvider.getInstance().clearAll();
        server.stop();
    }

    /**
     * The sharing screen that a "referralCode" push opens shares the client's own code; once shared, "my code" shows in
     * the side menu.
     */
    private void shareFromPush() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "referralCode");
        data.put("msg", "Invite a friend");
        Robolectric.setupService(PushMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification push = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Invite a friend".equals(String.valueOf(shadowOf(n).getContentText()))).findFirst().get();
        Robolectric.buildActivity(PushActivity.class, shadowOf(push.contentIntent).getSavedIntent()).setup();
        Start.tap(Start.open(SharingActivity.class, Start.started()).findViewById(R.id.code_sharing_share));
        assertEquals(Intent.ACTION_CHOOSER, Start.started().getAction());
    }

    /** Opens the side menu (its slide isn't drawn here); answers whether "my code" is on it. */
    private static boolean myCodeShown(MainActivity main) {
        Start.tap(main.findViewById(R.id.taxi_company_logo_clickable));
        return main.findViewById(R.id.nav_item_my_code).getVisibility() == View.VISIBLE;
    }

    /**
     * "My code" in the side menu (the app opened from an invitation link) shows the client's own code from the server,
     * not the promo code picked for the next order, and offers it as text through the system share sheet.
     */
    @Test
    public void theClientsOwnCodeIsShownAndShared() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110041");
        shareFromPush();
        PromotionFacade.getInstance().setLinkedCode("FRIEND");
        PromoPreferences.setSelectedCode("SPRING");
        assertTrue(myCodeShown(main));
        SharingActivity sharing = Start.open(SharingActivity.class, Start.menuItem(main, R.id.nav_item_my_code));
        String code = ((TextView) sharing.findViewById(R.id.code_sharing_code)).getText().toString();
        assertTrue(code, code.matches("R\\d+"));
        Start.tap(sharing.findViewById(R.id.code_sharing_share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(code, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Without an invitation link, "my code" in the side menu shares the app's name and the client's own code as text. */
    @Test
    public void withoutALinkTheMenuSharesTheClientsOwnCode() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110042");
        shareFromPush();
        assertTrue(myCodeShown(main));
        Intent chooser = Start.menuItem(main, R.id.nav_item_my_code);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ref from menu item text App name R1000", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
