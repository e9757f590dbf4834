package ru.zenrenix.taxophone.ui.account_delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import api.ApiClient;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import server.TaxiServer;

/** Deleting the account: the user types their phone, and the server forgets the account. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountDeleteActivityTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deletesTheAccountOnTheServer() throws Exception {
        String token = Start.logIn(server, "+79001110002");
        AccountDeleteActivity activity = Robolectric.buildActivity(AccountDeleteActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.account_delete_phone_value)).setText("+79001110002");
        assertTrue(activity.findViewById(R.id.account_delete_button).isEnabled());
        activity.findViewById(R.id.account_delete_button).performClick();
        // the success dialog; its button would restart the process, so it stays unpressed
        Start.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(100, ApiClient.getInstance().sendConfirmationCode(token, null, null).body().get("code").getAsInt());
    }
}
