/*
 * Logs in as an employee of an entity that pays by invoice, then opens the payment methods. It
 * selects the client-type tab whose text contains the entity's name, opens the entity's balance
 * row and taps its add-funds button, which must be labelled as an invoice request. It types 1500,
 * taps done, and waits for the server's answer dialog, whose message must be the success text.
 * Each step waits for its view before touching it, because the list and the dialog arrive
 * asynchronously from the server.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

import dialogs.OrderListener;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import server.TaxiServer;

/** An entity's add-funds on the payment methods screen asks the server for an invoice of the typed amount. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InvoiceTest {
    private TaxiServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Start.server(1000);
        main = Start.mainScreen(server, "+79001110070"); // an employee of the server's entity that pays by invoice
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void theEntitysAddFundsInvoicesTheTypedAmount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PaymentOptionsActivity activity = Start.paymentMethods(main);
        // the entity's tab on the client types, then its balance row and its add-funds
        View[] tab = new View[1];
        // The one-element array carries the found tab out of the lambda, which cannot assign a
        // local variable; the match must be a shown TextView, so hidden copies of the tab are
        // skipped.
        Start.until(() -> (tab[0] = Start.find(activity.findViewById(R.id.client_type_button),
                v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains("Ромашка"))) != null);
        Start.tap(tab[0]);
        String entity = app.getString(R.string.activity_balance_item_client_type_entity);
        ViewGroup list = activity.findViewById(R.id.payment_options_list_layout);
        View[] row = new View[1];
        // item returns null until a shown row carries the entity's balance title, so the wait
        // retries until the list has loaded it.
        Start.until(() -> (row[0] = item(list, entity)) != null);
        Start.tap(row[0].findViewById(R.id.item_payment_options_view));
        Button add = row[0].findViewById(R.id.item_payment_options_add_funds);
        // The button is tapped only once it is both shown and enabled after the row's tap.
        Start.until(() -> add.isShown() && add.isEnabled());
        assertEquals(app.getString(R.string.request_invoice_btn_text), add.getText().toString());
        Start.tap(add);
        // Frames are run after the tap so the amount page can be laid out before it is looked up
        // below.
        Start.frames(activity);
        EditText amount = activity.findViewById(R.id.request_view_amnt);
        Start.until(() -> amount != null && amount.isShown());
        amount.setText("1500");
        Start.tap(activity.findViewById(R.id.request_view_done));

        // The answer dialog is the first fragment implementing OrderListener; the wait ends once
        // one is attached.
        Start.until(() -> dialog(activity) != null);
        // android.R.id.message is the standard alert dialog's message view, so this reads the text
        // the dialog shows.
        android.widget.TextView message = dialog(activity).getDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.order_dialog_request_success), message.getText().toString());
    }

    /** The shown item of the payment list with the title. */
    private static View item(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_payment_options_title);
            // Hidden rows are skipped, and contentEquals compares the shown text directly with the
            // title; the first matching child of the list is returned.
            if (text != null && text.isShown() && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        // No shown row with that title yet, which callers treat as a reason to wait again.
        return null;
    }

    private static DialogFragment dialog(PaymentOptionsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderListener) {
                // The fragment is cast to DialogFragment, so a fragment that implements
                // OrderListener without being a DialogFragment would throw ClassCastException
                // here.
                return (DialogFragment) f;
            }
        }
        return null;
    }
}
