package ru.zenrenix.taxophone.ui.user_info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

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
        activity.findViewById(R.id.top_menu_layout_account_exit).performClick();
        Start.until(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.until(() -> !AuthManager.getInstance().hasToken());
        assertEquals(InitialActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
