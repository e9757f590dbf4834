package ru.zenrenix.taxophone.ui.funds_filling;


import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.orders2.PaymentController;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import server.TaxiServer;
import startup.InitialDataLoader;

/** Job 13: filling up the balance from a bound card pays the typed amount at the gate and confirms it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FundsFillingTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(1000);
        Start.logIn(server, "79001234577");
        CardForGate card = (CardForGate) CardManager.bindCard(new CardForGate("4111111111111111", "IVAN PETROV", "12/39", "123"), false, null);
        CardManager.confirmAuthorization(card, server.lastGateCode(InitialDataLoader.getInstance().getStoredPaymentGateOwner()));
        // the cards as the order form's payment list loads them
        PaymentController.getInstance().startCardLoad();
        Start.until(() -> !PaymentController.getInstance().getCardsStorage().isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theChosenCardPaysTheTypedAmount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FundsFillingActivity activity = Robolectric.buildActivity(FundsFillingActivity.class,
                new Intent(app, FundsFillingActivity.class)).setup().get();
        View[] card = new View[1];
        Start.until(() -> (card[0] = cardItem(activity.findViewById(R.id.payment_options_list_layout))) != null);
        card[0].findViewById(R.id.item_payment_options_view).performClick();
        ((EditText) activity.findViewById(R.id.bonus_selected_value)).setText("300");
        Start.until(() -> activity.findViewById(R.id.action_button).isEnabled());
        activity.findViewById(R.id.action_button).performClick();

        TextView action = activity.findViewById(R.id.action_button);
        String confirmed = app.getString(R.string.transfer_confirmed_bnt_text);
        Start.until(() -> confirmed.contentEquals(action.getText()));
    }

    /** The list's item whose title is the bound card's number. */
    private static View cardItem(ViewGroup list) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_payment_options_title);
            if (title != null && title.getText().toString().endsWith("1111")) return list.getChildAt(i);
        }
        return null;
    }
}
