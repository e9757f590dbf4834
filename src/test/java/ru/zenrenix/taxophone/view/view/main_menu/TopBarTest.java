/*
 * A Robolectric test starts a local taxi server, selects a service and builds the about screen. It
 * then finds the screen's standard top bar and checks that the bar's title is visible and holds
 * the about-company string, and that tapping the bar's back button leaves the screen finishing.
 * The after-hook closes the screens before it stops the server.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import server.TaxiServer;

/** The top bar: a screen's bar shows the title the screen gives it, and its back button leaves the screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TopBarTest {
    /**
     * Taken from Robolectric's environment. It builds the launching intent and also resolves the
     * expected title, so the expected text follows whatever resources are active.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TaxiServer server;

    @After
    public void stopServer() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void theBarShowsTheScreensTitleAndItsBackButtonLeaves() throws Exception {
        server = Start.server(15_000);
        Start.selectService();
        // setup() drives the activity through create, start and resume, so its views are inflated
        // and the bar can be found by id.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        TopBarView bar = about.findViewById(R.id.standard_top_bar);

        TextView title = bar.findViewById(R.id.top_bar_title_text_view);
        assertEquals(View.VISIBLE, title.getVisibility());
        // Comparing with the resource string rather than a literal keeps the check right in any
        // locale the resources resolve to.
        assertEquals(app.getString(R.string.activity_about_company_title), title.getText().toString());

        View back = bar.getBackButton();
        assertEquals(View.VISIBLE, back.getVisibility());
        Start.tap(back);
        // isFinishing turns true once finish() has been called on the activity, so the check does
        // not need the screen to be destroyed.
        Start.until(about::isFinishing);
    }
}
