package ru.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.promostore.PromoPreferences;
import app.promotion.PromotionFacade;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.MainActivity;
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
        server.stop();
    }

    /**
     * "My code" in the side menu (the app opened from an invitation link) shows the client's own code from the server,
     * not the promo code picked for the next order, and offers it as text through the system share sheet.
     */
    @Test
    public void theClientsOwnCodeIsShownAndShared() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110041");
        PromotionFacade.getInstance().setLinkedCode("FRIEND");
        PromoPreferences.setSelectedCode("SPRING");
        SharingActivity sharing = Start.open(SharingActivity.class, Start.menuItem(main, R.id.nav_item_my_code));
        String code = ((TextView) sharing.findViewById(R.id.code_sharing_code)).getText().toString();
        assertTrue(code, code.matches("R\\d+"));
        sharing.findViewById(R.id.code_sharing_share).performClick();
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
        Intent chooser = Start.menuItem(main, R.id.nav_item_my_code);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ref from menu item text App name R1000", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
