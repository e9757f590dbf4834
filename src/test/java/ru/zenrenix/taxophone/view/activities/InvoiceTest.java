package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import clientinfo.ClientInfoManager;
import dialogs.OrderListener;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import server.TaxiServer;

/** Job 13: an entity's top-up asks the server for an invoice of the typed amount. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InvoiceTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(1000);
        Start.logIn(server, "79001234568");
        ClientInfoManager.getInstance().updateClientInfo(null, "client@example.com", null, null, null, null).blockingGet();
        ClientInfoManager.getInstance().loadClientInfo().blockingGet();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theTypedAmountIsInvoicedAndTheSuccessShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PaymentOptionsActivity activity = Robolectric.buildActivity(PaymentOptionsActivity.class,
                new Intent(app, PaymentOptionsActivity.class)).setup().get();
        activity.onClose2(); // the payment methods' entity refill
        Start.until(() -> true);
        ((EditText) activity.findViewById(R.id.request_view_amnt)).setText("1500");
        activity.findViewById(R.id.request_view_done).performClick();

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
