package ru.zenrenix.taxophone.ui.account_delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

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
        String token = AuthPrefs.getAuthToken();
        profile.findViewById(R.id.top_menu_layout_account_delete).performClick();
        Start.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountDeleteActivity activity = Start.open(AccountDeleteActivity.class, Start.started());
        ((EditText) activity.findViewById(R.id.account_delete_phone_value)).setText("+79001110043");
        assertTrue(activity.findViewById(R.id.account_delete_button).isEnabled());
        activity.findViewById(R.id.account_delete_button).performClick();
        // the success dialog; its button would restart the process, so it stays unpressed
        Start.until(() -> ShadowDialog.getLatestDialog() != confirm);
        assertEquals(100, ApiClient.getInstance().sendConfirmationCode(token, null, null).body().get("code").getAsInt());
    }
}
