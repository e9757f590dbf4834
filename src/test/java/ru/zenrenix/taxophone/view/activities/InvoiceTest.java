package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import clientinfo.ClientInfoManager;
import dialogs.OrderListener;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import server.TaxiServer;

/** Job 13: an entity's top-up on the payment methods screen asks the server for an invoice of the typed amount. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InvoiceTest {
    private TaxiServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Start.server(1000);
        main = Start.mainScreen(server, "+79001110043");
        ClientInfoManager.getInstance().updateClientInfo(null, "client@example.com", null, null, null, null).blockingGet();
        ClientInfoManager.getInstance().loadClientInfo().blockingGet();
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void theTypedAmountIsInvoicedAndTheSuccessShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PaymentOptionsActivity activity = Start.open(PaymentOptionsActivity.class, Start.menuItem(main, R.id.nav_item_payment_methods));
        activity.onClose2(); // the payment methods' entity refill
        Start.until(() -> true);
        ((EditText) activity.findViewById(R.id.request_view_amnt)).setText("1500");
        Start.tap(activity.findViewById(R.id.request_view_done));

        Start.until(() -> dialog(activity) != null);
        android.widget.TextView message = dialog(activity).getDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.order_dialog_request_success), message.getText().toString());
    }

    private static DialogFragment dialog(PaymentOptionsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderListener) {
                return (DialogFragment) f;
            }
        }
        return null;
    }
}
