package ru.zenrenix.taxophone.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.ui.employee.FamilyMemberItemView;
import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import server.TaxiServer;

/** A member invited on the family screen (payment methods, "add a family account") joins the client's family account; renamed, keeps it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FamilyMembersTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(1000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void anInvitedMemberJoinsTheFamily() throws Exception {
        PaymentOptionsActivity payments = Start.paymentMethods(Start.mainScreen(server, "+79001110049"));
        String add = payments.getString(R.string.add_family_acc_item_title);
        View[] row = new View[1];
        Start.until(() -> (row[0] = item(payments.findViewById(R.id.payment_options_list_layout), add)) != null);
        Start.tap(row[0].findViewById(R.id.item_payment_options_view));
        FamilyActivity activity = Start.open(FamilyActivity.class, Start.started());
        // the payments' title is the payments title word, not the web view's user agent
        TextView title = activity.findViewById(R.id.family_payments_title);
        Start.until(() -> activity.getString(R.string.order_detail_payments_title).contentEquals(title.getText()));
        Start.tap(activity.findViewById(R.id.invite_family_members));
        ((EditText) activity.findViewById(R.id.family_payments_name_value)).setText("Maria");
        ((EditText) activity.findViewById(R.id.family_payments_phone_value)).setText("+7 900 765-43-21");
        Start.tap(activity.findViewById(R.id.family_payments_invite_send));

        Start.until(() -> {
            List<ClientInfo.Employee> members = ClientInfoManager.getInstance().getClientInfo().getEmployees();
            return members != null && !members.isEmpty();
        });
        ClientInfo.Employee member = ClientInfoManager.getInstance().getClientInfo().getEmployees().get(0);
        assertEquals("Maria", member.getName());
        assertEquals("+79007654321", member.phone);

        // renamed: the member keeps the phone (and with it the family account)
        activity.onBackPressed(); // from the invite's result to the members
        View[] shown = new View[1];
        Start.until(() -> (shown[0] = Start.find(activity.findViewById(R.id.family_members),
                v -> v instanceof FamilyMemberItemView && v.isShown())) != null);
        Start.tap(shown[0].findViewById(R.id.family_member_name)); // the row's name (its middle is the remove button)
        EditText name = activity.findViewById(R.id.family_payments_name_value);
        Start.until(() -> "Maria".contentEquals(name.getText()));
        name.setText("Masha");
        Start.tap(activity.findViewById(R.id.family_payments_invite_send));
        Start.until(() -> "Masha".equals(ClientInfoManager.getInstance().getClientInfo().getEmployees().get(0).getName()));
        assertEquals("+79007654321", ClientInfoManager.getInstance().getClientInfo().getEmployees().get(0).phone);
    }

    /** The client's account unticked on the family screen: the members may no longer pay with it, on the server too. */
    @Test
    public void untickedAccountIsTakenFromTheMembersPayments() throws Exception {
        PaymentOptionsActivity payments = Start.paymentMethods(Start.mainScreen(server, "+79001110059"));
        String add = payments.getString(R.string.add_family_acc_item_title);
        View[] row = new View[1];
        Start.until(() -> (row[0] = item(payments.findViewById(R.id.payment_options_list_layout), add)) != null);
        Start.tap(row[0].findViewById(R.id.item_payment_options_view));
        FamilyActivity activity = Start.open(FamilyActivity.class, Start.started());
        CheckBox[] account = new CheckBox[1]; // the first payment item: the client's account ("cash_less")
        Start.until(() -> (account[0] = Start.find(activity.findViewById(R.id.family_payments_items), v -> v instanceof CheckBox)) != null
                && account[0].isShown());
        assertTrue(account[0].isChecked());
        Start.tap(account[0]);
        Start.until(() -> !ClientInfoManager.getInstance().getClientInfo().isFamilyAccountUseCashless());
    }

    /** The shown row of the payment methods list whose title is the given one. */
    private static View item(ViewGroup list, String title) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_payment_options_title);
            if (text != null && text.isShown() && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }
}
