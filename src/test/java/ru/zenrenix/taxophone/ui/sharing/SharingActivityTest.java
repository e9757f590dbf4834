package ru.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.Start.mainScreen;
import static ru.zenrenix.taxophone.Start.menuItem;
import static ru.zenrenix.taxophone.Start.open;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.promostore.PromoPreferences;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SharingActivityTest {
    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(15_000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Sharing from the side menu's "my code" offers the code as text through the system share sheet. */
    @Test
    public void shareButtonOpensTheShareSheet() throws Exception {
        SharingActivity sharing = open(SharingActivity.class, menuItem(mainScreen(server, "+79001110014"), R.id.nav_item_my_code));
        sharing.findViewById(R.id.code_sharing_share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    /** "My code" is the client's own code from the server, not the promo code picked for the next order. */
    @Test
    public void theClientsOwnCodeIsShownAndShared() throws Exception {
        Start.logIn(server, "+79001234570");
        PromoPreferences.setSelectedCode("SPRING");
        SharingActivity.start(host, SharingActivity.StartMode.MENU, null);
        SharingActivity sharing = open(SharingActivity.class);
        String code = ((android.widget.TextView) sharing.findViewById(R.id.code_sharing_code)).getText().toString();
        assertTrue(code, code.matches("R\\d+"));
        sharing.findViewById(R.id.code_sharing_share).performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(code, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
