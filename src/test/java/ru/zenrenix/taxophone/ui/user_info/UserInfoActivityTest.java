package ru.zenrenix.taxophone.ui.user_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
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

    /**
     * With the company's account chosen on the payment page, the profile's form (its header tapped, the code typed)
     * shows the user's own name and e-mail, the fields above Save and no digit of the code, and saves a new e-mail
     * to the user's own profile under their name.
     */
    @Test
    public void theFormEditsTheUsersOwnProfileWhicheverAccountIsChosen() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110070"); // an employee of the server's entity
        PaymentOptionsActivity payments = Start.paymentMethods(main);
        View[] tab = new View[1];
        Start.until(() -> (tab[0] = Start.find(payments.findViewById(R.id.client_type_button),
                v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains("Ромашка"))) != null);
        Start.tap(tab[0]);
        Start.until(() -> ClientInfoManager.getInstance().getClientInfo().getName().contains("Ромашка"));
        payments.onBackPressed();
        UserInfoActivity profile = Start.open(UserInfoActivity.class, Start.menuItem(main, R.id.menu_header_clickable));
        Start.tap(profile.findViewById(R.id.rounded_corners_background));
        AuthActivity form = Start.open(AuthActivity.class, Start.started());
        Start.tap(form.findViewById(R.id.auth_view_privacy_accept));
        Start.tap(form.findViewById(R.id.auth_view_start_auth));
        Start.until(() -> form.view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);
        for (char digit : server.lastCode("+79001110070").toCharArray()) {
            Start.tap(form.findViewById(form.getResources().getIdentifier("auth_view_button_" + digit, "id", form.getPackageName())));
        }
        Start.until(() -> form.view.getDisplayState() == AuthView.DisplayState.PROFILE && !form.findViewById(R.id.auth_view_digit_3).isShown());
        EditText name = form.findViewById(R.id.auth_view_user_name_info_value), mail = form.findViewById(R.id.auth_view_user_mail_info_value);
        assertEquals("Anna", name.getText().toString()); // Start's log-in named the user so
        assertEquals("", mail.getText().toString());
        int[] field = new int[2], save = new int[2];
        mail.getLocationInWindow(field);
        form.findViewById(R.id.auth_view_update_profile).getLocationInWindow(save);
        assertTrue(save[1] >= field[1] + mail.getHeight());
        mail.setText("anna@example.com");
        Start.tap(form.findViewById(R.id.auth_view_update_profile));
        Start.until(() -> "anna@example.com".equals(ClientInfoManager.getInstance().getDefaultClient().getEmail()));
        assertEquals("Anna", ClientInfoManager.getInstance().getDefaultClient().getName());
    }
}
