package ru.zenrenix.taxophone.ui.user_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import server.TaxiServer;

/** The profile of the signed-in client, and logging out from it back to the start. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UserInfoActivityTest {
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
    public void showsTheProfileAndLogsOut() throws Exception {
        AuthActivity login = Start.logOut(server, "+79001110001"); // the log-in that follows is empty: no name, no phone of the previous user
        assertEquals("", ((EditText) login.findViewById(R.id.auth_view_name_value)).getText().toString());
        assertFalse(((EditText) login.findViewById(R.id.auth_view_phone_value)).getText().toString().contains("1110001"));
    }
}
