package ru.zenrenix.taxophone.ui.add_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import server.TaxiServer;

/** Job 12: a card typed on the add-card screen is bound at the payment gate once the amount held on it is typed. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddCardTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(1000);
        Start.logIn(server, "79001234567");
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void aTypedCardIsBoundAfterTheHeldAmountIsConfirmed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("payment_settings", Context.MODE_PRIVATE).edit()
                .putString("payment_form_type", "application").commit();
        AddCardActivity activity = Robolectric.buildActivity(AddCardActivity.class,
                new Intent(app, AddCardActivity.class)).setup().get();
        type(activity, R.id.card_number_edit, "4111 1111 1111 1111");
        type(activity, R.id.card_date_edit, "12/39");
        type(activity, R.id.card_cvv_edit, "123");
        type(activity, R.id.card_holder_edit, "IVAN PETROV");
        activity.findViewById(R.id.add_card_button).performClick();

        Start.until(() -> activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG") != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG")).getDialog();
        ((EditText) dialog.findViewById(R.id.card_auth_code)).setText(server.lastGateCode(ownerId()));
        dialog.findViewById(R.id.card_auth_ok).performClick();

        Start.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<CardForStorage> cards = CardManager.loadCards(false, false);
        assertEquals(1, cards.size());
        assertTrue(cards.get(0).getNumber().endsWith("1111"));
    }

    private static String ownerId() {
        return startup.InitialDataLoader.getInstance().getClientId();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
