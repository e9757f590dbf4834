package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import server.TaxiServer;
import tellato.VtmSelector;

/**
 * Restoring the app after it was killed: the main screen, rebuilt by the system from its saved
 * state in a new process that has not loaded the company yet, hands over to the start.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRestoringTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
        Start.loggedIn(server, "79001112266");
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void theMainScreenRebuiltAfterProcessDeathRoutesToTheStart() throws Exception {
        ActivityController<MainActivity> before = Robolectric.buildActivity(MainActivity.class).setup();
        Bundle saved = new Bundle();
        before.saveInstanceState(saved).pause().stop().destroy();
        shadowOf(before.get().getApplication()).clearNextStartedActivities();

        // the process dies, and the company's data loaded into it with it
        ReflectionHelpers.setStaticField(VtmSelector.class, "instance", null);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();

        assertEquals(InitialActivity.class.getName(), Start.started().getComponent().getClassName());
        assertTrue(restored.isFinishing());
    }
}
