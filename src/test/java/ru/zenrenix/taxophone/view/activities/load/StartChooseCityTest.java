package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;


import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.locale_provider.models.Language;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import app.language2.LanguageManager;
import app.locale.DeviceLanguage;
import server.TaxiServer;
import settings.AuthPrefs;
import tellato.VtmSelector;

/**
 * The start loads the group from the server and lists its cities; the picked city is kept
 * and the restarted start goes on to sign-in (no account yet).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartChooseCityTest {
    private TaxiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Start.server(15_000);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        Start.dropOrders();
        server.stop();
    }

    @Test
    public void splashListsTheGroupsCitiesAndThePickedCityAsksToSignIn() throws Exception {
        Robolectric.buildActivity(InitialActivity.class).setup();
        Intent cityScreen = Start.started();
        assertEquals(SelectCityActivity.class.getName(), cityScreen.getComponent().getClassName());

        Activity cities = Robolectric.buildActivity(SelectCityActivity.class, cityScreen).setup().get();
        RecyclerView list = cities.findViewById(R.id.select_city_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        Start.tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_city_title));

        Intent restart = Start.started();
        assertEquals(InitialActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("Химки", VtmSelector.getInstance().getSelectedCityInGroup().getName());

        Robolectric.buildActivity(InitialActivity.class, restart).setup();
        assertEquals(AuthActivity.class.getName(), Start.started().getComponent().getClassName());
    }

    /** A city whose centre the server sends as null is listed all the same, with no circle, beside the others. */
    @Test
    public void aCityWithANullCentreIsListedWithTheOthers() throws Exception {
        JsonObject company = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "world"), "company");
        company.getAsJsonArray("cities").get(1).getAsJsonObject().add("latitude", JsonNull.INSTANCE);
        Robolectric.buildActivity(InitialActivity.class).setup();
        Intent cityScreen = Start.started();
        assertEquals(SelectCityActivity.class.getName(), cityScreen.getComponent().getClassName());

        Activity cities = Robolectric.buildActivity(SelectCityActivity.class, cityScreen).setup().get();
        RecyclerView list = cities.findViewById(R.id.select_city_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * A signed-in client's start in a new process (prefs kept) goes on to the first run's guide, and closing it
     * opens the main screen: no city list or log-in.
     */
    @Test
    public void aSignedInClientsStartInANewProcessOpensTheMainScreen() throws Exception {
        Start.mainScreen(server, "+79001110351", 1);
        Start.newProcess();
        GuidesActivity guides = Start.open(GuidesActivity.class, Start.launch());
        Start.tap(guides.findViewById(R.id.guides_close)); // the user closes the guide
        assertEquals(MainActivity.class.getName(), Start.started().getComponent().getClassName());
        assertEquals("Химки", VtmSelector.getInstance().getSelectedCityInGroup().getName());
    }

    /**
     * After the city was changed in the settings (Химки, picked in Москва once past the first run's guide, the app
     * restarting itself), a current order (made on a second device) opens its tracking screen at a new process's start.
     */
    @Test
    public void aCurrentOrderOpensAtAStartAfterACityChangeInTheSettings() throws Exception {
        Start.cityPickedInTheSettings(server, "+79001110355", 1);
        Start.order(AuthPrefs.getAuthToken());
        Start.newProcess();
        assertEquals(SelectCrewActivity.class.getName(), Start.launch().getComponent().getClassName());
    }

    /** The new process's start leaves the splash with a language picked, and with the device's picked again (stored as "system") in the device's. */
    @Test
    public void aNewProcessStartsWhateverLanguageIsPicked() throws Exception {
        Start.mainScreen(server, "+79001110352");
        LanguageManager languages = LanguageManager.getInstance();
        String[] next = {GuidesActivity.class.getName(), MainActivity.class.getName()}; // the guide on the first run only
        for (int i = 0; i < next.length; i++) {
            languages.saveLanguageCompletable(i == 0 ? new Language("ru", Language.Type.USUAL)
                    : new Language(DeviceLanguage.getCode(), Language.Type.DEFAULT)).blockingAwait();
            Start.newProcess();
            assertEquals(next[i], Start.launch().getComponent().getClassName());
        }
        assertEquals("", languages.getSavedLanguageCode(app));
        assertEquals(DeviceLanguage.getCode(), app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
