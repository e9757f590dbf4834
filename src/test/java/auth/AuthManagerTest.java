package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.prefs.AppPrefs;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.Start;
import server.TaxiServer;

/** The sign-in rules under the log-in screen: the code asked for by phone, the phone mask, the user's own phone and
 * its keeping over an update. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AuthManagerTest {
    private static final String PHONE = "+79001234567";
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A code asked for with the phone alone answers 0 with no token: it counts as sent, and the code then signs in. */
    @Test
    public void aCodeAskedForByPhoneIsSentAndSignsIn() {
        AuthManager auth = AuthManager.getInstance();
        assertEquals(Boolean.TRUE, auth.login(PHONE, null, null, null, true).blockingGet());
        String code = server.lastCode(PHONE);
        assertNotNull(code);
        assertEquals(Boolean.TRUE, auth.loginRemote(PHONE, code, null, null, false).blockingGet());
        assertTrue(auth.hasToken());
    }

    /** The mask gives the country prefix that replaces a leading 8; the user's phone stays the login. */
    @Test
    public void theMaskPrefixesATypedNumberAndTheOwnPhoneIsTheLogin() {
        Start.logIn(server, PHONE);
        AuthManager auth = AuthManager.getInstance();
        assertEquals("+7", auth.getPhonePrefix());
        assertEquals(PHONE, auth.getStoredString("89001234567"));
        UpdatedOrder order = new UpdatedOrder(1L);
        order.setPhoneToDial(null);
        assertEquals(PHONE, order.getPhoneToDial());
    }

    /** The start after an update of the app keeps the user signed in, with their phone as the login. */
    @Test
    public void anUpdateKeepsTheSignedInPhone() {
        Start.logIn(server, PHONE);
        AppPrefs.putInt("AppVersion", -1); // stored by the version before
        AppPrefs.migrateOnVersionChange();
        assertTrue(AuthManager.getInstance().hasToken());
        assertEquals(PHONE, AuthManager.getInstance().getStoredLogin());
    }
}
