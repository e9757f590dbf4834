/*
 * Robolectric tests that check the privacy policy screen against a local TaxiServer, which each
 * test gets fresh in startServer and loses in stopServer. One test reaches the policy from the
 * about screen through the side menu. The other signs a client in and restarts the process. It
 * then lowers the stored accepted version below the app's version code, so that the next launch
 * opens the policy first. Both tests wait on the rendered text rather than asserting at once,
 * because the screens load asynchronously.
 */
package ru.zenrenix.taxophone.ui.privacy_policy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.Start.shows;
import static ru.zenrenix.taxophone.Start.until;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.prefs.AppPrefs;
import auth.AuthManager;
import authdata.AuthStorage;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PrivacyPolicyActivityTest {
    /**
     * The application context that AppPrefs reads the running app's version code from in the
     * update test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(15_000);
    }

    @After
    public void stopServer() {
        // Screens are closed before the server stops, so no test leaves an open screen behind for
        // the next one.
        Start.closeScreens();
        server.stop();
    }

    /** The policy opened from the about screen shows the company's text. */
    @Test
    public void theAboutScreenShowsThePolicy() throws Exception {
        AboutActivity about = Start.open(AboutActivity.class,
                Start.menuItem(Start.mainScreen(server, "+79001110046"), R.id.nav_item_about));
        // The privacy row may not be laid out right after the screen opens, and tapping it before
        // it is shown could miss it.
        until(() -> about.findViewById(R.id.about_view_privacy).isShown());
        Start.tap(about.findViewById(R.id.about_view_privacy));
        // Start.started() yields the intent that the tap fired, and the policy screen is built
        // from it.
        PrivacyPolicyActivity policy = Start.open(PrivacyPolicyActivity.class, Start.started());
        // A phrase from the policy text is enough to prove it was loaded and rendered.
        until(() -> shows(policy.getWindow().getDecorView(), "персональных данных"));
    }

    /**
     * A signed-in client's start in a new process, the policy's version changed since it was accepted (an update),
     * shows the updated policy, which back doesn't close; accepting it opens the main screen, still signed in.
     */
    @Test
    public void aStartAfterThePolicyChangedShowsItUntilAccepted() throws Exception {
        Start.mainScreen(server, "+79001110058");
        Start.newProcess();
        // The fresh process first shows the first-run guide, which has to be closed before the
        // main screen opens.
        Start.tap(Start.open(GuidesActivity.class, Start.launch()).findViewById(R.id.guides_close)); // the first run's guide
        Start.open(MainActivity.class, Start.started());
        // For example, with version code 42 the stored accepted version becomes 41, so the next
        // start sees a changed policy.
        AuthStorage.saveVersion(AppPrefs.getAppVersionCode(app) - 1); // accepted under the version before
        Start.newProcess();
        PrivacyPolicyActivity policy = Start.open(PrivacyPolicyActivity.class, Start.launch());
        until(() -> shows(policy.getWindow().getDecorView(), "персональных данных"));
        // Back on the updated policy must leave it open, so the client cannot skip accepting it.
        policy.onBackPressed();
        assertFalse(policy.isFinishing());
        Start.tap(policy.findViewById(R.id.privacy_accept));
        Start.open(MainActivity.class, Start.started());
        // After accepting, the client keeps its token, and the auth state is not marked as
        // changed, so no new sign-in is needed.
        assertTrue(policy.isFinishing() && AuthManager.getInstance().hasToken() && !AuthManager.getInstance().hasChanged());
    }
}
