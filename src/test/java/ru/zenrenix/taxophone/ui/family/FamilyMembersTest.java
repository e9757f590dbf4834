package ru.zenrenix.taxophone.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import server.TaxiServer;

/** Job 15: a member invited on the family screen is added to the client's family account. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FamilyMembersTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(1000);
        Start.logIn(server, "79001234569");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anInvitedMemberJoinsTheFamily() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FamilyActivity activity = Robolectric.buildActivity(FamilyActivity.class,
                new Intent(app, FamilyActivity.class)).setup().get();
        activity.findViewById(R.id.invite_family_members).performClick();
        ((EditText) activity.findViewById(R.id.family_payments_name_value)).setText("Maria");
        ((EditText) activity.findViewById(R.id.family_payments_phone_value)).setText("+7 900 765-43-21");
        activity.findViewById(R.id.family_payments_invite_send).performClick();

        Start.until(() -> {
            List<ClientInfo.Employee> members = ClientInfoManager.getInstance().getClientInfo().getEmployees();
            return members != null && !members.isEmpty();
        });
        ClientInfo.Employee member = ClientInfoManager.getInstance().getClientInfo().getEmployees().get(0);
        assertEquals("Maria", member.getName());
        assertEquals("+79007654321", member.phone);
    }
}
