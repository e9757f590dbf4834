package ru.zenrenix.taxophone.ui.user_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import auth.AuthManager;
import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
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
        UserInfoActivity activity = Start.open(UserInfoActivity.class,
                Start.menuItem(Start.mainScreen(server, "+79001110001"), R.id.menu_header_clickable));
        Start.until(() -> ClientInfoManager.getInstance().getCurrentClientInfo() != null);
        Dialog shown = ShadowDialog.getLatestDialog(); // the main screen's own, if any
        Start.tap(activity.findViewById(R.id.standard_top_bar).findViewById(R.id.action)); // the menu with "log out"
        View exit = activity.findViewById(R.id.top_menu_layout_account_exit);
        Start.until(() -> exit.isShown() && exit.getWidth() > 0);
        Start.tap(exit);
        Start.until(() -> ShadowDialog.getLatestDialog() != shown);
        Start.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Start.until(() -> !AuthManager.getInstance().hasToken());
        Start.open(InitialActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Intent next = Start.started(); // the log-in that follows is empty: no name, no phone of the previous user
        while (next.getComponent() == null) { // the start's own permission request
            next = Start.started();
        }
        AuthActivity login = Start.open(AuthActivity.class, next);
        assertEquals("", ((EditText) login.findViewById(R.id.auth_view_name_value)).getText().toString());
        assertFalse(((EditText) login.findViewById(R.id.auth_view_phone_value)).getText().toString().contains("1110001"));
    }
}
