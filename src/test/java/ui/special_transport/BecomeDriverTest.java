package ui.special_transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.promotion.PromotionFacade;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.TaxiServer;

/** Job 32: the drawer's "become driver" item opens the partner page in the main panel, which loads its link. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BecomeDriverTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        PromotionFacade.getInstance().setSelectedCode("");
        server.stop();
    }

    @Test
    public void theDrawerItemOpensThePartnerPage() throws Exception {
        String link = "http://127.0.0.1:" + TaxiServer.HTTP_PORT + "/drivers";
        PromotionFacade.getInstance().setSelectedCode(link);
        MainActivity activity = Start.mainScreen(server, "+79001113355");

        activity.findViewById(R.id.taxi_company_logo_clickable).performClick();
        activity.findViewById(R.id.nav_item_become_driver).performClick();
        Start.until(() -> activity.findViewById(R.id.web_view) != null);
        WebView page = activity.findViewById(R.id.web_view);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        assertNotNull(page.getParent());
    }
}
