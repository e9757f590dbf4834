package ru.zenrenix.taxophone.ui.guides;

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
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GuidesActivityTest {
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

    /** Guides opened at the first start close to the main screen. */
    @Test
    public void closingFirstRunGuidesOpensTheMainScreen() throws Exception {
        GuidesActivity.start(host, true);
        GuidesActivity guides = Start.open(GuidesActivity.class, shadowOf(host).getNextStartedActivity());
        guides.findViewById(R.id.guides_close).performClick();
        assertEquals(ru.zenrenix.taxophone.view.activities.MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guides.isFinishing());
    }
}
