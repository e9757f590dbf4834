/*
 * Robolectric tests of the guides screen, each run against a test taxi server started before it
 * and stopped after it, once its screens are closed. One test reaches the guide from the side
 * menu's about screen through its demo button, waits for the pager to hold three pages, then
 * closes it and checks that no new screen starts, so the about screen is shown again. The other
 * launches the guide as at first start from a bare host activity and checks that closing it starts
 * the main screen.
 */
package ru.zenrenix.taxophone.ui.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GuidesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(15_000);
    }

    @After
    public void stopServer() {
        Start.closeScreens();
        server.stop();
    }

    /** The guide opened from the about screen shows the app's guide pages, and closing it goes back there. */
    @Test
    public void theAboutScreensGuideShowsItsPagesAndCloses() throws Exception {
        AboutActivity about = Start.open(AboutActivity.class,
                Start.menuItem(Start.mainScreen(server, "+79001110045"), R.id.nav_item_about));
        Start.tap(about.findViewById(R.id.about_view_demo));
        // The demo tap only queues the guide's intent; Start.started takes it so the screen can be
        // built.
        GuidesActivity guides = Start.open(GuidesActivity.class, Start.started());
        ViewPager pages = guides.findViewById(R.id.guides_pager);
        // The pager gets its adapter later, so the test polls until the three pages are there.
        Start.until(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 3);
        Start.tap(guides.findViewById(R.id.guides_close));
        assertTrue(guides.isFinishing());
        // No intent queued means closing only finished the guide and started nothing in place of
        // the about screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Guides opened at the first start close to the main screen. */
    @Test
    public void closingFirstRunGuidesOpensTheMainScreen() throws Exception {
        // A plain activity with no app screens stands in as the launcher, so the only intent
        // queued is the guide's own.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The true argument gives the first-start case, in which closing leads on to the main
        // screen.
        GuidesActivity.start(host, true);
        GuidesActivity guides = Start.open(GuidesActivity.class, shadowOf(host).getNextStartedActivity());
        Start.tap(guides.findViewById(R.id.guides_close));
        assertEquals(ru.zenrenix.taxophone.view.activities.MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guides.isFinishing());
    }
}
