package ui.special_transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.tracking.CrewTypesCache;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/**
 * Job 32: in Khimki, whose tariffs are grouped, the partner's group tapped in the main panel and then its button show
 * the partner's page there; the page's button opens the partner's site.
 */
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
        server.stop();
    }

    @Test
    public void thePartnersTariffShowsThePartnersPage() throws Exception {
        MainActivity activity = Start.mainScreen(server, "+79001113355", 1);
        View screen = activity.getWindow().getDecorView();
        Start.pin(activity, new MapGeoPosition(55.888, 37.444), "Ленинградская улица, 1");
        View[] partners = new View[1];
        Start.until(() -> (partners[0] = Start.find(screen, v -> v.getParent() instanceof RecyclerView && Start.shows(v, "Партнёры"))) != null);
        Start.tap(partners[0].findViewById(R.id.clickable));
        Start.until(() -> CrewTypesCache.getInstance().isPartnerSelected());
        closeHint(activity);
        Start.tap(activity.findViewById(R.id.footer_button));

        Start.until(() -> activity.findViewById(R.id.web_view) != null);
        WebView page = activity.findViewById(R.id.web_view);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Эвакуатор партнёра «Буксир» в Химках"));
        assertTrue(Start.shows(activity.findViewById(R.id.top_bar_title_text_view), "Эвакуатор")); // its title
        Start.tap(activity.findViewById(R.id.footer_button));
        Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://127.0.0.1/partners/buksir", site.getDataString());

        activity.onBackPressed(); // system back closes the page, not the tariff list under it
        Start.until(() -> !page.isShown());

        closeHint(activity); // back chose the tariff again
        Start.tap(activity.findViewById(R.id.footer_button)); // opened again, the page shows its text and title
        Start.until(() -> activity.findViewById(R.id.web_view) != null && activity.findViewById(R.id.web_view) != page);
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("Эвакуатор партнёра"));
        assertTrue(Start.shows(activity.findViewById(R.id.top_bar_title_text_view), "Эвакуатор"));
    }

    /** The app's hint on a change of tariff (8 s) lies over the order button: the user closes it. */
    private static void closeHint(MainActivity activity) throws InterruptedException {
        Start.frames(activity);
        View close = Start.find(activity.getWindow().getDecorView(),
                v -> v.getId() == com.google.android.material.R.id.snackbar_action && v.isShown());
        if (close != null) {
            Start.tap(close);
            Start.frames(activity);
        }
    }
}
