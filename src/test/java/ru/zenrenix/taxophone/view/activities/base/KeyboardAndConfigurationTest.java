/*
 * Signs in against a local test server, opens the account deletion screen and waits for the soft
 * keyboard to show. It then saves a language other than the screen's current one and pauses and
 * resumes the screen. It expects a new activity instance in that language, still live. The
 * language saved before the test is captured when the test object is built and put back in
 * tearDown, after the screens are closed and before the server stops.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import app.language2.LanguageManager;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.locale_provider.models.Language;
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;
import server.TaxiServer;

/**
 * Keyboard and configuration handling: the account deletion screen opens the keyboard for its
 * phone field, and a language chosen meanwhile rebuilds the screen in it when the user returns.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class KeyboardAndConfigurationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance, before the test saves another language, so tearDown can restore
     * it.
     */
    private final String savedLanguage = LanguageManager.getInstance().getSavedLanguageCode(app);
    private TaxiServer server;

    @After
    public void tearDown() {
        Start.closeScreens();
        // An empty saved code goes back as the DEFAULT type and any other code as USUAL, so the
        // stored kind matches what was there before.
        LanguageManager.getInstance().saveLanguageCompletable(savedLanguage.isEmpty()
                ? new Language("", Language.Type.DEFAULT) : new Language(savedLanguage, Language.Type.USUAL)).blockingAwait();
        server.stop();
    }

    @Test
    public void theKeyboardOpensForThePhoneAndANewLanguageRebuildsTheScreen() throws Exception {
        server = Start.server(60_000);
        Start.logIn(server, "+79001110003");
        ActivityController<AccountDeleteActivity> screen = Robolectric.buildActivity(AccountDeleteActivity.class).setup();
        AccountDeleteActivity first = screen.get();
        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
        // Blocks until Robolectric's input method shadow reports the soft keyboard shown, so the
        // screen must open it by itself with no tap.
        Start.until(() -> shadowOf(keyboard).isSoftInputVisible());

        // Picks whichever of "en" and "ru" differs from the screen's first locale, so the save is
        // always a change: "en" gives "ru", and "ru" or any other language, such as "de", gives
        // "en".
        String other = "en".equals(first.getResources().getConfiguration().getLocales().get(0).getLanguage()) ? "ru" : "en";
        LanguageManager.getInstance().saveLanguageCompletable(new Language(other, Language.Type.USUAL)).blockingAwait();
        // Pausing and resuming is how the screen is returned to after the change. The test then
        // waits for screen.get() to give a different instance rather than assuming the rebuild is
        // immediate.
        screen.pause().resume();
        Start.until(() -> screen.get() != first);

        // Checked on the new instance: it must carry the saved language and not be on its way out.
        assertEquals(other, screen.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertFalse(screen.get().isFinishing());
    }
}
