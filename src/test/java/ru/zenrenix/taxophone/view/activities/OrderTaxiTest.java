package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.order.OrderProvider;
import app.tracking.CrewTypesCache;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/** Job 5: order a taxi from the main map screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderTaxiTest {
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
    public void mainScreenPricesTheRideAndOrdersIt() throws Exception {
        MainActivity activity = Start.mainScreen(server, "+79001110047");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);

        CrewType selected = CrewTypesCache.getInstance().getSelectedCrewType();
        assertEquals(Integer.valueOf(1), selected.getCrewTypeId());
        // the server prices a ride with no destination at the crew group's minimum cost
        assertEquals(150.0, OrderProvider.getInstance().getPreliminaryInfo().getCostForCrewGroup(selected).getCost(), 0.01);

        // the pin at Tverskaya 1 gives the departure; the order button goes on to the crew selection screen, which sends it
        Start.dragPin(activity, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        Start.tap(activity.findViewById(R.id.footer_button)); // the order button: the tariff's options
        Start.frames(activity);
        Start.tap(activity.findViewById(R.id.footer_button)); // and on past them
        Start.answer(activity.getString(R.string.app_yes)); // the checks' offers: the client's cashless account, yes
        Start.answer(activity.getString(R.string.app_no)); // and the bonus account, no
        assertEquals(SelectCrewActivity.class.getName(), Start.started().getComponent().getClassName());
    }

}
