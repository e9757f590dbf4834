package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import auth.AuthManager;
import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.R;
import server.TaxiServer;

/** Log in by phone: the code the server sends, typed on the pad, signs the user in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AuthActivityTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The replacement server on the app's port, once another run on this machine frees it. */
    public static TaxiServer startServer() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return TaxiServer.start(TaxiServer.HTTPS_PORT, TaxiServer.HTTP_PORT, 60_000);
            } catch (java.net.BindException e) {
                if (i == 600) throw e;
                Thread.sleep(1000);
            }
        }
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs the phone in as the log-in screen does (code request, then the code), with the client's data loaded. */
    public static String signIn(TaxiServer server, String phone) {
        AuthManager auth = AuthManager.getInstance();
        auth.loginFirebase(null, phone).blockingGet();
        auth.loginRemote(phone, server.lastCode(phone), null, null, false).blockingGet();
        ClientInfoManager.getInstance().loadClientInfo().blockingGet();
        return auth.getAccessToken();
    }

    @Test
    public void logsInWithTheSmsCode() throws Exception {
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.auth_view_phone_value)).setText("9001234567");
        ((CheckBox) activity.findViewById(R.id.auth_view_privacy_accept)).setChecked(true);
        activity.findViewById(R.id.auth_view_start_auth).performClick();
        await(() -> activity.view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);
        for (char digit : server.lastCode("+79001234567").toCharArray()) {
            activity.findViewById(activity.getResources().getIdentifier("auth_view_button_" + digit, "id",
                    activity.getPackageName())).performClick();
        }
        await(() -> activity.view.getDisplayState() == AuthView.DisplayState.PROFILE);
        assertEquals("+79001234567", AuthManager.getInstance().getStoredLogin());
        assertTrue(AuthManager.getInstance().hasToken());
    }
}
