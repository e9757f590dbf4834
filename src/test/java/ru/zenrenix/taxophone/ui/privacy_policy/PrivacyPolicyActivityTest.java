package ru.zenrenix.taxophone.ui.privacy_policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.Start.selectService;
import static ru.zenrenix.taxophone.Start.shows;
import static ru.zenrenix.taxophone.Start.until;

import android.app.Activity;
import android.app.Application;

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
public class PrivacyPolicyActivityTest {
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

    /** The policy opened from the about screen shows the company's text. */
    @Test
    public void theAboutScreenShowsThePolicy() throws Exception {
        AboutActivity about = Start.open(AboutActivity.class,
                Start.menuItem(Start.mainScreen(server, "+79001110046"), R.id.nav_item_about));
        until(() -> about.findViewById(R.id.about_view_privacy).isShown());
        Start.tap(about.findViewById(R.id.about_view_privacy));
        PrivacyPolicyActivity policy = Start.open(PrivacyPolicyActivity.class, Start.started());
        until(() -> shows(policy.getWindow().getDecorView(), "персональных данных"));
    }

    /** Accepting an updated policy opens the main screen. */
    @Test
    public void acceptingTheUpdatedPolicyOpensTheMainScreen() throws Exception {
        selectService();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyPolicyActivity.start(host, 1);
        PrivacyPolicyActivity policy = Start.open(PrivacyPolicyActivity.class, shadowOf(host).getNextStartedActivity());
        Start.tap(policy.findViewById(R.id.privacy_accept));
        until(() -> policy.isFinishing());
        assertEquals(ru.zenrenix.taxophone.view.activities.MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
