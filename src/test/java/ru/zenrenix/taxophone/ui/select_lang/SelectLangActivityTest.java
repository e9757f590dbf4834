/*
 * Robolectric test that opens the language list from the settings, picks its second row and
 * confirms it. It then checks that "ru" became the saved language. The list screen is driven
 * through an ActivityController, so the test itself can pause, stop and destroy it before the
 * delayed restart that saving the language schedules.
 */
package ru.zenrenix.taxophone.ui.select_lang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.language2.LanguageManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import server.TaxiServer;

/** Picking a language from the list that the settings open, and confirming it, saves it as the app's language. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectLangActivityTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, which tearDown stops after closing every screen.
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void savesThePickedLanguage() throws Exception {
        SettingsActivity settings = Start.open(SettingsActivity.class,
                Start.menuItem(Start.mainScreen(server, "+79001110042"), R.id.nav_item_settings));
        Start.tap(settings.findViewById(R.id.layout_settings_change_language_clickable));
        Intent next = Start.started();
        // Proves the settings row started the language list, before that intent is used to build
        // the screen.
        assertEquals(SelectLangActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume; keeping the controller lets the test end the
        // screen's lifecycle by hand later.
        ActivityController<SelectLangActivity> screen = Robolectric.buildActivity(SelectLangActivity.class, next).setup();
        SelectLangActivity activity = screen.get();
        RecyclerView list = activity.findViewById(R.id.selecting_lang_recycler);
        // Tapping child 1 needs at least two rows bound, so the test waits for the adapter to fill
        // the list.
        Start.until(() -> list.getChildCount() > 1);
        // the device's English and Russian, each once (app_language_codes offers English too)
        assertEquals(2, list.getAdapter().getItemCount());
        // The second row is the one whose code "ru" the final assertion expects.
        Start.tap(list.getChildAt(1));
        // Confirming the pick uses the screen's select button, found by its text.
        Start.answer(activity.getString(R.string.activity_taxi_company_select_button));
        // the saved language restarts the app (ending the process) half a second later: the screen
        // closes before that, which drops the restart
        LanguageManager languages = LanguageManager.getInstance();
        // Polls at most 400 times with 5 ms sleeps, roughly two seconds plus idling, and stops as
        // soon as any language code is saved.
        for (int i = 0; i < 400 && languages.getSavedLanguageCode(RuntimeEnvironment.getApplication()).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        screen.pause().stop().destroy();
        // Read after the screen was destroyed, which shows the choice was persisted and not only
        // held by the screen.
        assertEquals("ru", languages.getSavedLanguageCode(RuntimeEnvironment.getApplication()));
    }
}
