/*
 * Builds a real instance of the card screen from the intent a host screen fires, then waits for
 * the server's contacts to arrive before checking the shown name, phone and e-mail. A local test
 * server is started before each test, and after each test the screens are closed and the server is
 * stopped. Start.selectService runs first, so the screen has a chosen service whose contacts it
 * loads.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import server.TaxiServer;

/** The drawer's "about company" card shows the chosen service's name, phone, site and e-mail from the server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TaxiCompanyCardTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(15_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void cardShowsTheSelectedServicesContacts() throws Exception {
        Start.selectService();

        // A bare Activity is the host, so the intent that startWithoutDeparture fires can be
        // captured by the shadow instead of being launched.
        Activity drawer = Robolectric.buildActivity(Activity.class).setup().get();
        BradaDexActivity.startWithoutDeparture(drawer);
        Intent card = shadowOf(drawer).getNextStartedActivity();
        // Building the screen from the captured intent passes it every extra that
        // startWithoutDeparture put there.
        Activity activity = Robolectric.buildActivity(BradaDexActivity.class, card).setup().get();
        TextView email = activity.findViewById(R.id.taxi_company_email);
        // The contacts come in asynchronously, so the test waits on the e-mail only; the phone and
        // name are read right after it with no wait of their own.
        Start.until(() -> email.getText().length() > 0);
        assertEquals("support@taxophone.invalid", email.getText().toString());
        assertEquals("+70000000000", ((TextView) activity.findViewById(R.id.taxi_company_phone)).getText().toString());
        assertEquals("Taxophone", ((TextView) activity.findViewById(R.id.taxi_company_name)).getText().toString());
    }
}
