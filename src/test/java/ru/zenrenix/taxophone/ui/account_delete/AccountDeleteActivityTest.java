/*
 * Drives account deletion end to end against a local TaxiServer. The test logs in, opens the
 * profile from the side-menu header and picks delete from the top bar's menu. It then confirms the
 * dialog, types the phone on the deletion screen and submits. Finally it asks the server, with the
 * token saved before deletion, for a confirmation code and expects code 100 in the answer.
 */
package ru.zenrenix.taxophone.ui.account_delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import api.ApiClient;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import server.TaxiServer;
import settings.AuthPrefs;

/** Deleting the account from the profile: the user types their phone, and the server forgets the account. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountDeleteActivityTest {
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
    public void deletesTheAccountOnTheServer() throws Exception {
        UserInfoActivity profile = Start.open(UserInfoActivity.class,
                Start.menuItem(Start.mainScreen(server, "+79001110043"), R.id.menu_header_clickable));
        // The token is read before deletion so that the same account can be queried afterwards.
        String token = AuthPrefs.getAuthToken();
        Start.tap(profile.findViewById(R.id.action)); // the top bar's menu
        View delete = profile.findViewById(R.id.top_menu_layout_account_delete);
        // The width check waits for the menu item to be laid out, so the tap lands on a measured
        // view.
        Start.until(() -> delete.isShown() && delete.getWidth() > 0);
        Start.tap(delete);
        Start.until(() -> ShadowDialog.getLatestDialog() != null);
        // The confirmation dialog is kept so that a later wait can tell a new dialog from it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        Start.answer(profile.getString(R.string.app_yes));
        // The intent the app started after the confirmation is opened as the deletion screen.
        AccountDeleteActivity activity = Start.open(AccountDeleteActivity.class, Start.started());
        ((EditText) activity.findViewById(R.id.account_delete_phone_value)).setText("+79001110043");
        // Once the phone is typed, the delete button must be enabled.
        assertTrue(activity.findViewById(R.id.account_delete_button).isEnabled());
        Start.tap(activity.findViewById(R.id.account_delete_button));
        // the success dialog; its button would restart the process, so it stays unpressed
        Start.until(() -> ShadowDialog.getLatestDialog() != confirm);
        // The deletion is checked on the server's side through the API, not through the screens.
        assertEquals(100, ApiClient.getInstance().sendConfirmationCode(token, null, null).body().get("code").getAsInt());
    }
}
