package ru.zenrenix.taxophone.ui.tariffs;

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

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TariffsActivityTest {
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

    /** Builds the screen from the intent that the app's own start helper sent. */
    private <T extends Activity> T open(Class<T> screen) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The tariffs screen shows the selected service's tariffs from its company card. */
    @Test
    public void showsTheServicesTariffs() throws Exception {
        selectService();
        TariffsActivity.start(host);
        TariffsActivity tariffs = open(TariffsActivity.class);
        until(() -> shows(tariffs.getWindow().getDecorView(), "Эконом: 150"));
    }
}
