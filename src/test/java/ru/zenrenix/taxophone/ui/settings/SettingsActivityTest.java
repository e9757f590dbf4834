package ru.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.TaxiServer;

/** Turning SMS informing off in the settings saves the client's choice on the server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityTest {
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
    public void savesTheSmsToggleOnTheServer() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110003");
        assertFalse(ClientInfoManager.getInstance().getCurrentClientInfo().isDisableSMS());
        SettingsActivity activity = Start.open(SettingsActivity.class, Start.menuItem(main, R.id.nav_item_settings));
        Start.frames(activity); // drawn, with its settings shown again once the group info loaded (a later refresh turns a tapped switch back)
        Start.tap(activity.findViewById(R.id.layout_settings_disable_sms).findViewById(R.id.taxophone_checkbox_switch));
        Start.until(() -> ClientInfoManager.getInstance().loadClientInfo().blockingGet().get(0).isDisableSMS());
    }
}
