/*
 * Shows CardDeleteDialog in a new AppCompat host under a fixed tag and presses one of its buttons.
 * Pressing the button with id order_negative_btn passes the card id to the listener and removes
 * the dialog, after which a new dialog can be shown under the same tag. The order_positive_btn
 * button removes the dialog without calling the listener.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;

/** The yes/no question before a card (or stop) is deleted, shown under its tag. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardDeleteDialogTest {

    private static final String TAG = "CARD_DELETE_DIALOG_TAG";

    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Card ids handed to the listener, in call order.
     */
    private final List<Integer> confirmed = new ArrayList<>();

    private FragmentManager showDialog(int cardId) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        CardDeleteDialog dialog = new CardDeleteDialog();
        // The listener takes the card id alone, so a method reference to add() records it.
        dialog.setListener(confirmed::add);
        dialog.setCardId(cardId);
        dialog.showWithTag(fm, TAG);
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return fm;
    }

    /**
     * Looks the dialog up by tag and clicks inside its content view, then flushes transactions and
     * the main looper so the dismissal has finished before the asserts.
     */
    private static void click(FragmentManager fm, int id) {
        ((CardDeleteDialog) fm.findFragmentByTag(TAG)).getView().findViewById(id).performClick();
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void closeScreens() {
        Start.closeScreens();
    }

    @Test
    public void yesConfirmsTheCardAndFreesTheTag() {
        FragmentManager fm = showDialog(7);
        assertNotNull(fm.findFragmentByTag(TAG));

        click(fm, R.id.order_negative_btn);

        assertEquals(List.of(7), confirmed);
        assertNull(fm.findFragmentByTag(TAG));
        // The tag is free again: the question can be asked once more.
        CardDeleteDialog again = new CardDeleteDialog();
        // This dialog has no listener or card id; the only check is that showWithTag() attaches it
        // again.
        again.showWithTag(fm, TAG);
        fm.executePendingTransactions();
        assertNotNull(fm.findFragmentByTag(TAG));
    }

    @Test
    public void noClosesWithoutDeleting() {
        FragmentManager fm = showDialog(7);

        click(fm, R.id.order_positive_btn);

        // List.of() has no elements, so this shows the listener was not called.
        assertEquals(List.of(), confirmed);
        assertNull(fm.findFragmentByTag(TAG));
    }
}
