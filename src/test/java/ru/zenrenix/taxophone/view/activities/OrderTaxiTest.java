package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.order.OrderProvider;
import app.orders2.PaymentController;
import app.tracking.CrewTypesCache;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.PaymentOptionsItemView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/** Order a taxi from the main map screen. */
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
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        Start.dropOrders();
        PaymentController.getInstance().getPaymentOptions().setUseCashless();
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
        Start.orderPastTheChecks(activity); // the order button, on past the options and the checks' offers
        assertEquals(SelectCrewActivity.class.getName(), Start.started().getComponent().getClassName());
    }

    /** "No" to the checks' offer of the client's cashless account goes on in cash: the bonus account's offer, then the order sent. */
    @Test
    public void noToTheAccountOfferOrdersInCash() throws Exception {
        MainActivity activity = Start.mainScreen(server, "+79001110047");
        Start.dragPin(activity, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        Start.tap(activity.findViewById(R.id.footer_button)); // the order button: the tariff's options
        Start.frames(activity);
        Start.tap(activity.findViewById(R.id.footer_button)); // and on past them
        Start.answer(activity.getString(R.string.app_no)); // the client's cashless account, no
        Start.answer(activity.getString(R.string.app_no)); // the bonus account, no
        assertFalse(Start.sentOrder().getAsJsonObject("bill").get("cashless").getAsBoolean());
    }

    /**
     * Cash in Химки (its tariffs go by groups, a partner's among them), picked in the settings, with no destination: "no"
     * to the account offer opens the payment page; pulled up by its handle, cash tapped there, the order button stays
     * and sends the order.
     */
    @Test
    public void cashInKhimkiWithNoDestinationIsOrdered() throws Exception {
        MainActivity activity = Start.open(MainActivity.class, Start.cityPickedInTheSettings(server, "+79001110057", 1));
        View root = activity.getWindow().getDecorView();
        Start.dragPin(activity, new MapGeoPosition(55.888, 37.444), "Ленинградская улица, 1");
        Start.tap(activity.findViewById(R.id.footer_button)); // the order button: the tariff's options
        Start.frames(activity);
        Start.tap(activity.findViewById(R.id.footer_button)); // and on past them
        Start.answer(activity.getString(R.string.app_no)); // the checks' offer: the client's cashless account, no
        Start.frames(activity);
        int[] at = new int[2];
        activity.findViewById(R.id.draggable_container).getLocationInWindow(at);
        Start.drag(root, at[0] + 100, at[1] + 20, 0, -400);
        Start.frames(activity);
        Start.tap(Start.find(root, v -> v instanceof PaymentOptionsItemView && v.isShown()
                && Start.shows(v, activity.getString(R.string.statistics_cash_text))).findViewById(R.id.item_payment_options_view));
        Start.frames(activity);
        Start.tap(activity.findViewById(R.id.footer_button));
        Start.answer(activity.getString(R.string.app_no)); // the bonus account, no
        assertFalse(Start.sentOrder().getAsJsonObject("bill").get("cashless").getAsBoolean());
    }

}
