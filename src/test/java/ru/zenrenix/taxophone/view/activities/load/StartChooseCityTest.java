package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;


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
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import server.TaxiServer;
import tellato.VtmSelector;

/**
 * Job 1: the start loads the group from the server and lists its cities; the picked city is kept
 * and the restarted start goes on to sign-in (no account yet).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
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
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_city_title).performClick();

        Intent restart = Start.started();
        assertEquals(InitialActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("Химки", VtmSelector.getInstance().getSelectedCityInGroup().getName());

        Robolectric.buildActivity(InitialActivity.class, restart).setup();
        assertEquals(AuthActivity.class.getName(), Start.started().getComponent().getClassName());
    }
}
