package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.R;
import server.TaxiServer;
import tellato.VtmSelector;

/** Job 2: the drawer's "about company" card shows the chosen service's name, phone, site and e-mail from the server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TaxiCompanyCardTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = TaxiServer.start(TaxiServer.HTTPS_PORT, TaxiServer.HTTP_PORT, 15_000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cardShowsTheSelectedServicesContacts() throws Exception {
        VtmSelector selector = VtmSelector.getInstance();
        selector.loadGroupInfo(true).blockingAwait();
        selector.selectVtm(selector.getUniqueVtms().get(0));

        Activity drawer = Robolectric.buildActivity(Activity.class).setup().get();
        BradaDexActivity.startWithoutDeparture(drawer);
        Intent card = shadowOf(drawer).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(BradaDexActivity.class, card).setup().get();
        TextView email = activity.findViewById(R.id.taxi_company_email);
        for (int waited = 0; waited < 100 && email.getText().length() == 0; waited++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals("support@taxophone.invalid", email.getText().toString());
        assertEquals("+70000000000", ((TextView) activity.findViewById(R.id.taxi_company_phone)).getText().toString());
        assertEquals("Taxophone", ((TextView) activity.findViewById(R.id.taxi_company_name)).getText().toString());
    }
}
