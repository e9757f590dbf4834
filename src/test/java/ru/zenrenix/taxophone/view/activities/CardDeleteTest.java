/*
 * Binds one card at the payment gate before any payment screen opens, so the payment methods list
 * loads it on its first showing. The test waits for the card row's remove icon and the card's last
 * digits, taps the icon and confirms the dialog. It then waits for the list to drop both the card
 * and its "updating" row, and polls CardManager until no card is left. The after step closes every
 * screen before stopping the server that the screens were talking to.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.orders2.PaymentController;
import dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import server.TaxiServer;
import startup.InitialDataLoader;

/** A bound card removed by a touch on its icon in the payment methods (side menu) is gone from the list and the payment gate. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardDeleteTest {
    private TaxiServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Start.server(1000);
        main = Start.mainScreen(server, "+79001110031");
        // a card bound at the gate
        PaymentController payments = PaymentController.getInstance();
        // createCommonCard builds the gate's card from the number, holder, expiry and code, and
        // blockingGet holds the set-up until it is done.
        CardForGate card = (CardForGate) payments.createCommonCard(
                new CardForGate("5555555555554444", "IVAN PETROV", "12/39", "123")).blockingGet();
        // The bind is confirmed with the last code the server issued for this client's id, so it
        // has to follow the card's creation above.
        payments.createCardAsync(card, server.lastGateCode(InitialDataLoader.getInstance().getClientId())).blockingGet();
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void aRemovedCardLeavesTheGate() throws Exception {
        PaymentOptionsActivity activity = Start.paymentMethods(main);
        View list = activity.findViewById(R.id.payment_options_list_layout);
        // Both must hold before the tap: the remove icon exists, and the list shows "4444", the
        // last four digits of the card number bound in set-up.
        Start.until(() -> removeButton(activity.getWindow().getDecorView()) != null && Start.shows(list, "4444"));
        Start.tap(removeButton(activity.getWindow().getDecorView()));
        Start.until(() -> true);
        // Every ConfirmDialog among the screen's fragments gets its positive button tapped; when
        // none is there, nothing is tapped and the card stays bound.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) {
                Start.tap(((AlertDialog) ((ConfirmDialog) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            }
        }
        // the list, past its "updating" row, without the card
        String updating = activity.getString(R.string.select_payment_options_updating_cards);
        // The card must be gone and the "updating" row gone too, so the list is checked only after
        // it has reloaded.
        Start.until(() -> !Start.shows(list, "4444") && !Start.shows(list, updating));
        // The list can drop the card before the gate does, so the gate's own card list is polled
        // separately.
        Start.until(() -> {
            try {
                return CardManager.loadCards(false, false).isEmpty();
            } catch (java.io.IOException e) {
                // A failed load counts as not yet empty, so the wait goes on polling instead of
                // ending the test with the exception.
                return false;
            }
        });
    }

    /** The card row's remove icon (the other rows' icons have no action). */
    private static View removeButton(View view) {
        // Several rows share this icon id; the one with a click listener is the card's, and the
        // first match found is returned.
        return Start.find(view, v -> v.getId() == R.id.item_payment_card_remove && v.hasOnClickListeners());
    }
}
