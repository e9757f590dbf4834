package ui.special_transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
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

import app.promotion.PromotionFacade;
import app.tracking.CrewTypesCache;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.TopMenuView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/**
 * In Khimki, whose tariffs are grouped, the partner's group tapped in the main panel and then its button show
 * the partner's page there; the page's button opens the partner's site. The side menu's "become driver" shows its page
 * there too.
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
        Start.dragPin(activity, new MapGeoPosition(55.888, 37.444), "Ленинградская улица, 1");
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

        activity.onBackPressed(); // system back closes the page: the main panel shows again whole
        Start.until(() -> !page.isShown());
        Start.frames(activity);
        assertTrue(onScreen(Start.find(screen, TopMenuView.class::isInstance)));
        assertTrue(onScreen(Start.find(screen, CrewTypesMenuView.class::isInstance)));
        assertTrue(onScreen(activity.findViewById(R.id.footer_button)));

        closeHint(activity); // back chose the tariff again
        Start.tap(activity.findViewById(R.id.footer_button)); // opened again, the page shows its text and title
        Start.until(() -> activity.findViewById(R.id.web_view) != null && activity.findViewById(R.id.web_view) != page);
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("Эвакуатор партнёра"));
        assertTrue(Start.shows(activity.findViewById(R.id.top_bar_title_text_view), "Эвакуатор"));
    }

    /**
     * In Khimki (grouped tariffs) a client who holds a promotion's code (the server's data) finds "become driver" in the
     * side menu once the app starts with its login (the codes load then); its page shows with its title, and system back
     * brings the main panel back whole: the addresses, the tariff strip and the order button.
     */
    @Test
    public void theSideMenusBecomeDriverItemShowsItsPageAndBackTheMainPanel() throws Exception {
        Start.mainScreen(server, "+79001113366", 1);
        Start.newProcess(); // the app started again, logged in: past the first run's guide to the main screen
        Intent next = Start.launch();
        Start.tap(Start.open(GuidesActivity.class, next).findViewById(R.id.guides_close)); // the first run's guide, closed
        MainActivity activity = Start.open(MainActivity.class, Start.started());
        Start.until(() -> PromotionFacade.getInstance().isPromoActive());

        Start.tapMenuItem(activity, R.id.nav_item_become_driver);
        Start.until(() -> activity.findViewById(R.id.web_view) != null && activity.findViewById(R.id.web_view).isShown());
        assertTrue(Start.shows(activity.findViewById(R.id.top_bar_title_text_view), activity.getString(R.string.nav_item_become_driver)));

        activity.onBackPressed();
        Start.frames(activity);
        View screen = activity.getWindow().getDecorView();
        assertTrue(onScreen(Start.find(screen, TopMenuView.class::isInstance)));
        assertTrue(onScreen(Start.find(screen, CrewTypesMenuView.class::isInstance)));
        assertTrue(onScreen(activity.findViewById(R.id.footer_button)));
    }

    /** Shown, and whole on the screen. */
    private static boolean onScreen(View view) {
        Rect seen = new Rect();
        return view != null && view.isShown() && view.getGlobalVisibleRect(seen) && seen.height() == view.getHeight() && seen.height() > 0;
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
