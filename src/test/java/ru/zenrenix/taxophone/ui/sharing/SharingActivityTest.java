package ru.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.Start.selectService;
import static ru.zenrenix.taxophone.Start.shows;
import static ru.zenrenix.taxophone.Start.until;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.promostore.PromoPreferences;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SharingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(15_000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The screen that opens another one. */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /** Sharing from the drawer's "my code" offers the code as text through the system share sheet. */
    @Test
    public void shareButtonOpensTheShareSheet() throws Exception {
        SharingActivity.start(host, SharingActivity.StartMode.MENU, null);
        SharingActivity sharing = Start.open(SharingActivity.class, shadowOf(host).getNextStartedActivity());
        sharing.findViewById(R.id.code_sharing_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    /** "My code" is the client's own code from the server, not the promo code picked for the next order. */
    @Test
    public void theClientsOwnCodeIsShownAndShared() throws Exception {
        Start.logIn(server, "79001234570");
        PromoPreferences.setSelectedCode("SPRING");
        SharingActivity.start(host, SharingActivity.StartMode.MENU, null);
        SharingActivity sharing = Start.open(SharingActivity.class, shadowOf(host).getNextStartedActivity());
        String code = ((android.widget.TextView) sharing.findViewById(R.id.code_sharing_code)).getText().toString();
        assertTrue(code, code.matches("R\\d+"));
        sharing.findViewById(R.id.code_sharing_share).performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(code, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
