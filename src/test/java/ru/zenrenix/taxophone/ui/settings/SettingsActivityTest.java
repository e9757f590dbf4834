package ru.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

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
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import server.TaxiServer;

/**
 * Turning SMS informing off in the settings, after the language list was opened and left, saves the client's choice on
 * the server (mail informing left as it was), and the settings show it after a new process.
 */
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
        // the language list opened and left by the system back first
        Start.tap(activity.findViewById(R.id.layout_settings_change_language_clickable));
        SelectLangActivity languages = Start.open(SelectLangActivity.class, Start.started());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity); // the system's part
        languages.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Start.tap(activity.findViewById(R.id.layout_settings_disable_sms).findViewById(R.id.taxophone_checkbox_switch));
        Start.until(() -> ClientInfoManager.getInstance().loadClientInfo().blockingGet().get(0).isDisableSMS());
        assertFalse(ClientInfoManager.getInstance().getCurrentClientInfo().isUseEmailInforming()); // no e-mail: none turned on
        // a new process shows it off
        Start.newProcess();
        Intent next = Start.launch();
        Start.tap(Start.open(GuidesActivity.class, next).findViewById(R.id.guides_close)); // the first run's guide, closed
        SettingsActivity again = Start.open(SettingsActivity.class,
                Start.menuItem(Start.open(MainActivity.class, Start.started()), R.id.nav_item_settings));
        Start.frames(again);
        assertFalse(((TaxophoneCheckbox) again.findViewById(R.id.layout_settings_disable_sms)).isChecked());
    }

    /**
     * Химки picked on the settings' city list (Москва's area holds its centre) is the city the app's restart and one more
     * new process start in, as the settings' city row shows.
     */
    @Test
    public void keepsTheCityPickedInTheSettingsAfterTheRestart() throws Exception {
        Intent next = Start.cityPickedInTheSettings(server, "+79001110004", 1); // in Москва, Химки picked
        assertTrue(Start.shows(settings(next).findViewById(R.id.layout_settings_change_city), "Химки"));
        Start.newProcess();
        assertTrue(Start.shows(settings(Start.launch()).findViewById(R.id.layout_settings_change_city), "Химки"));
    }

    /** Opens the settings from the side menu of the main screen the intent starts, drawn once the group info loaded. */
    private static SettingsActivity settings(Intent main) throws Exception {
        SettingsActivity settings = Start.open(SettingsActivity.class, Start.menuItem(Start.open(MainActivity.class, main), R.id.nav_item_settings));
        Start.frames(settings);
        return settings;
    }
}
