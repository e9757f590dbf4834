package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;


import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;

import app.push.PushMessagingService;
import auth.AuthManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import server.TaxiServer;
import settings.AuthPrefs;

/** Log in by phone: the code the server sends, typed on the pad, signs the user in and keeps the session. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AuthActivityTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        server.stop();
        Start.dropOrders();
    }

    @Test
    public void logsInWithTheSmsCode() throws Exception {
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.auth_view_phone_value)).setText("9001234567");
        Start.tap(activity.findViewById(R.id.auth_view_privacy_accept));
        Start.tap(activity.findViewById(R.id.auth_view_start_auth));
        Start.until(() -> activity.view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);
        // the pad's keys with no text read as what they do; a stray digit is erased by the one that reads so
        View pad = activity.findViewById(R.id.auth_view_button_0).getRootView();
        assertNotNull(Start.find(pad, v -> v.isShown() && activity.getString(R.string.auth_view_button_enter)
                .equals(String.valueOf(v.getContentDescription()))));
        Start.tap(activity.findViewById(R.id.auth_view_button_0));
        Start.tap(Start.find(pad, v -> v.isShown() && activity.getString(R.string.auth_view_button_bs)
                .equals(String.valueOf(v.getContentDescription()))));
        for (char digit : server.lastCode("+79001234567").toCharArray()) {
            Start.tap(activity.findViewById(activity.getResources().getIdentifier("auth_view_button_" + digit, "id",
                    activity.getPackageName())));
        }
        Start.until(() -> activity.view.getDisplayState() == AuthView.DisplayState.PROFILE);
        assertEquals("+79001234567", AuthManager.getInstance().getStoredLogin());
        assertTrue(AuthManager.getInstance().hasToken());
    }

    /** The log-in registers the device's push token, and a restart needs no new log-in. */
    @Test
    public void theLogInSendsThePushTokenAndARestartKeepsTheSession() throws Exception {
        new PushMessagingService().onNewToken("device-push-token"); // the host's part: the token FCM hands the app
        Start.mainScreen(server, "+79001110061");
        assertNotNull(server.pushToken("device-push-token"));

        for (int restart = 0; restart < 2; restart++) { // each start goes on (the first to its guide) without a log-in
            Robolectric.buildActivity(InitialActivity.class).setup();
            Intent next = Start.started();
            while (next.getComponent() == null) { // the start's own permission request
                next = Start.started();
            }
            assertNotEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        }
        Start.dropOrders();
    }

    /** The client logged in through the screen restarts the app with an active order: it opens the order's tracking screen. */
    @Test
    public void aRestartWithAnActiveOrderOpensItsTrackingScreen() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110062");
        Start.order(AuthPrefs.getAuthToken()); // from a second device
        Start.until(() -> Start.shows(main.findViewById(R.id.orders_button), "1"));
        shadowOf(main.getApplication()).clearNextStartedActivities();
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends

        Robolectric.buildActivity(InitialActivity.class).setup();
        Intent next = Start.started();
        while (next.getComponent() == null) { // the start's own permission request
            next = Start.started();
        }
        assertEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Nine digits of the phone (with the mask's +7, ten digits) keep "get the code" disabled; the tenth enables it. */
    @Test
    public void nineDigitsKeepGetTheCodeDisabled() {
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.auth_view_phone_value);
        Start.tap(activity.findViewById(R.id.auth_view_privacy_accept));
        phone.setText("900111710");
        assertFalse(activity.findViewById(R.id.auth_view_start_auth).isEnabled());
        phone.append("0");
        assertTrue(activity.findViewById(R.id.auth_view_start_auth).isEnabled());
    }

    /** The service's description under the log-in: its phone link (callto:) opens the dialler with the number. */
    @Test
    public void thePhoneLinkInTheServicesDescriptionDials() {
        Start.selectService();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        WebView page = Start.find(activity.findViewById(R.id.auth_view_privacy_content), WebView.class::isInstance);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href='callto:+70000000000'"));
        // the page's part (a WebView draws nothing here): the tap on its link goes to the app's client
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "callto:+70000000000");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70000000000", dial.getDataString());
    }

    /**
     * After a log-out, another phone gets its code within the minute of the last one; once the
     * countdown ends, "send a new code" shows, asks for one, and the new code logs in.
     */
    @Test
    public void anotherPhoneAfterALogOutGetsItsCodeAndANewOneOnceTheCountdownEnds() throws Exception {
        AuthActivity login = Start.logOut(server, "+79001110063");

        ((EditText) login.findViewById(R.id.auth_view_phone_value)).setText("9001110064");
        Start.tap(login.findViewById(R.id.auth_view_privacy_accept));
        Start.tap(login.findViewById(R.id.auth_view_start_auth));
        // the SMS, and the app's answer: the code step (whose countdown starts from the code's time)
        Start.until(() -> server.lastCode("+79001110064") != null && login.view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);
        View resend = login.findViewById(R.id.auth_view_end_auth);
        // the minute passes (the host's clock: the countdown reads the wall clock against the code's time in the prefs)
        AuthPrefs.setAllowConfirmDate(new Date(System.currentTimeMillis() - 60_000));
        Start.until(() -> resend.isShown() && resend.isEnabled());
        assertFalse(login.findViewById(R.id.auth_view_start_auth).isShown());
        String first = server.lastCode("+79001110064");
        Start.tap(resend);
        // a new SMS (its digits may even be the same), and the app's answer: the countdown runs again
        Start.until(() -> server.lastCode("+79001110064") != first && !resend.isEnabled());
        assertFalse(login.findViewById(R.id.auth_view_start_auth).isShown());
        for (char digit : server.lastCode("+79001110064").toCharArray()) {
            Start.tap(login.findViewById(login.getResources().getIdentifier("auth_view_button_" + digit, "id",
                    login.getPackageName())));
        }
        Start.until(() -> login.view.getDisplayState() == AuthView.DisplayState.PROFILE);
        assertEquals("+79001110064", AuthManager.getInstance().getStoredLogin());
    }

    /** From the start, the log-in, its profile saved, opens the main screen once and closes (it opened it twice). */
    @Test
    public void theSavedProfileOpensTheMainScreenOnce() throws Exception {
        RecyclerView cities = Start.open(SelectCityActivity.class, Start.launch()).findViewById(R.id.select_city_recycler);
        Start.tap(cities.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_city_title));
        AuthActivity login = Start.open(AuthActivity.class, Start.launch(Start.started()));
        ((EditText) login.findViewById(R.id.auth_view_phone_value)).setText("9001110066");
        Start.tap(login.findViewById(R.id.auth_view_privacy_accept));
        Start.tap(login.findViewById(R.id.auth_view_start_auth));
        Start.until(() -> login.view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);
        for (char digit : server.lastCode("+79001110066").toCharArray()) {
            Start.tap(login.findViewById(login.getResources().getIdentifier("auth_view_button_" + digit, "id",
                    login.getPackageName())));
        }
        Start.until(() -> login.view.getDisplayState() == AuthView.DisplayState.PROFILE);
        ((EditText) login.findViewById(R.id.auth_view_user_name_info_value)).setText("Anna");
        Start.tap(login.findViewById(R.id.auth_view_update_profile));
        Start.until(login::isFinishing);
        int mainScreens = 0;
        for (Intent next; (next = shadowOf(login.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                mainScreens++;
            }
        }
        assertEquals(1, mainScreens);
    }
}
