/*
 * Three tests check the balance row on the payment methods screen. setUp signs in, binds a card at
 * the gate and confirms it with the code the server last issued for the stored gate owner. It then
 * starts the payment list's card load and waits until the card is stored, so each test starts with
 * one card. The first test fills the balance twice through the add-funds screen and checks the
 * running total after each fill. The second checks that the balance still shows once the list is
 * rebuilt with the cards. The third stops the server, shows the screen again and checks that the
 * balance shows and is not left as a placeholder. The helper item finds a shown row by a test on
 * its title.
 */
package ru.zenrenix.taxophone.ui.funds_filling;


import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import static org.junit.Assert.assertFalse;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.orders2.PaymentController;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import server.TaxiServer;
import startup.InitialDataLoader;

/** The payment methods show the balance; filling it up (the balance's "add funds") from a bound card pays the typed amount at the gate, confirms it, and the balance shows it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FundsFillingTest {
    /**
     * Started in setUp and stopped in tearDown, and stopped early by the network test.
     */
    private TaxiServer server;
    /**
     * The signed-in main screen that each test opens the payment methods from.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Start.server(1000);
        main = Start.mainScreen(server, "+79001110042");
        // a card bound at the gate
        CardForGate card = (CardForGate) CardManager.bindCard(new CardForGate("4111111111111111", "IVAN PETROV", "12/39", "123"), false, null);
        // The code comes from the server rather than from typing, so authorization completes
        // inside setUp.
        CardManager.confirmAuthorization(card, server.lastGateCode(InitialDataLoader.getInstance().getStoredPaymentGateOwner()));
        // the cards as the order form's payment list loads them
        PaymentController.getInstance().startCardLoad();
        // Tests start only once the card list is non-empty, so the card row can appear in every
        // payment list.
        Start.until(() -> !PaymentController.getInstance().getCardsStorage().isEmpty());
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void theChosenCardPaysTheTypedAmount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PaymentOptionsActivity payments = Start.paymentMethods(main);
        String balanceTitle = app.getString(R.string.activity_balance_item_client_type_individual);
        ViewGroup list = payments.findViewById(R.id.payment_options_list_layout);
        // each fill-up, back on the payment methods, shows in the balance
        for (String[] fill : new String[][] {{"300", "300"}, {"150.5", "450.5"}}) {
            // A one-element array lets the lambda store the found row for use after the wait,
            // since a captured local must be effectively final.
            View[] balance = new View[1];
            Start.until(() -> (balance[0] = item(list, balanceTitle::equals)) != null
                    && balance[0].findViewById(R.id.item_payment_options_amount).isShown());
            Start.tap(balance[0].findViewById(R.id.item_payment_options_view));
            // Add funds is tapped only once the chosen balance row has enabled it.
            Start.until(() -> balance[0].findViewById(R.id.item_payment_options_add_funds).isEnabled());
            Start.tap(balance[0].findViewById(R.id.item_payment_options_add_funds));
            FundsFillingActivity activity = Start.open(FundsFillingActivity.class, Start.started());
            View[] card = new View[1];
            // The card row's title ends with the card's last digits.
            Start.until(() -> (card[0] = item(activity.findViewById(R.id.payment_options_list_layout), t -> t.endsWith("1111"))) != null);
            Start.tap(card[0].findViewById(R.id.item_payment_options_view));
            ((EditText) activity.findViewById(R.id.bonus_selected_value)).setText(fill[0]);
            // The button is awaited after the amount is typed, since tapping it while disabled
            // would do nothing.
            Start.until(() -> activity.findViewById(R.id.action_button).isEnabled());
            Start.tap(activity.findViewById(R.id.action_button));

            TextView action = activity.findViewById(R.id.action_button);
            String confirmed = app.getString(R.string.transfer_confirmed_bnt_text);
            // The same button then shows the confirmed text, and the second tap closes the screen.
            Start.until(() -> confirmed.contentEquals(action.getText()));
            Start.tap(action);
            Start.until(activity::isFinishing);
            // the system's part: the payment methods shown again
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(payments);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(payments);
            // Commas become dots, so a balance shown as "450,5" still matches "450.5".
            Start.until(() -> item(list, balanceTitle::equals) != null && ((TextView) item(list, balanceTitle::equals)
                    .findViewById(R.id.item_payment_options_amount)).getText().toString().replace(',', '.').contains(fill[1]));
        }
    }

    @Test
    public void theBalanceShowsOnThePaymentMethods() throws Exception {
        PaymentOptionsActivity payments = Start.paymentMethods(main);
        String balanceTitle = RuntimeEnvironment.getApplication().getString(R.string.activity_balance_item_client_type_individual);
        ViewGroup list = payments.findViewById(R.id.payment_options_list_layout);
        // the list rebuilt with the loaded cards still shows the balance, not its progress
        Start.until(() -> item(list, t -> t.endsWith("1111")) != null && item(list, balanceTitle::equals) != null
                && item(list, balanceTitle::equals).findViewById(R.id.item_payment_options_amount).isShown());
        // Found again outside the wait, because the row may be rebuilt.
        View balance = item(list, balanceTitle::equals);
        // A shown placeholder line would mean the balance is still loading.
        assertFalse(balance.findViewById(R.id.line_placeholder).isShown());
        assertFalse(((TextView) balance.findViewById(R.id.item_payment_options_amount)).getText().toString().isEmpty());
    }

    /** Shown again with the network gone, the payment methods' failed load ends: the balance shows again, not its progress for good. */
    @Test
    public void theBalanceShowsAgainWhenItsReloadFails() throws Exception {
        PaymentOptionsActivity payments = Start.paymentMethods(main);
        String balanceTitle = RuntimeEnvironment.getApplication().getString(R.string.activity_balance_item_client_type_individual);
        ViewGroup list = payments.findViewById(R.id.payment_options_list_layout);
        Start.until(() -> item(list, balanceTitle::equals) != null
                && item(list, balanceTitle::equals).findViewById(R.id.item_payment_options_amount).isShown());
        server.stop(); // the network gone
        // the system's part: the payment methods shown again
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(payments);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(payments);
        // After the failed reload the amount must show again, not stay hidden.
        Start.until(() -> item(list, balanceTitle::equals) != null
                && item(list, balanceTitle::equals).findViewById(R.id.item_payment_options_amount).isShown());
        assertFalse(item(list, balanceTitle::equals).findViewById(R.id.line_placeholder).isShown());
    }

    /** The shown item of a payment list whose title passes the test (a card's ends with its last digits). */
    private static View item(ViewGroup list, java.util.function.Predicate<String> title) {
        // A null list skips the loop and gives null, so waits can poll before the list exists.
        // Rows with a hidden title are passed over.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_payment_options_title);
            if (text != null && text.isShown() && title.test(text.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }
}
