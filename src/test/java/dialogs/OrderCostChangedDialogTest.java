/*
 * Shows OrderCostChangedDialog under one fixed tag and checks that only one copy is shown at a
 * time. While the first dialog is up, a second show under the tag adds nothing. The positive
 * button then reports a repeat and frees the tag, and a new dialog shown afterwards reports a
 * cancel from its negative button.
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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;

/** The changed-cost question, shown by its tag once at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OrderCostChangedDialogTest {

    private static final String TAG = "ORDER_COST_CHANGED_DIALOG_TAG";

    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Answers from every dialog of the test, in order, each "repeat" or "cancel".
     */
    private final List<String> answers = new ArrayList<>();

    private OrderCostChangedDialog newDialog() {
        return new OrderCostChangedDialog(new OrderCostChangedDialog.OrderCostChangedDialogListener() {
            @Override
            public void onRepeatRequested() {
                answers.add("repeat");
            }

            @Override
            public void onCancelRequested() {
                answers.add("cancel");
            }
        });
    }

    /**
     * Commits the show at once and runs posted main-thread work, so getDialog() is set when this
     * returns.
     */
    private static void show(FragmentManager fm, OrderCostChangedDialog dialog) {
        dialog.showWithTag(fm, TAG);
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void closeScreens() {
        Start.closeScreens();
    }

    @Test
    public void repeatAnswersTheListenerAndFreesTheTag() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        OrderCostChangedDialog first = newDialog();
        show(fm, first);
        // The second dialog is shown while the first still holds the tag; the asserts below find
        // the first one still there and no extra fragment.
        show(fm, newDialog());
        assertEquals(first, fm.findFragmentByTag(TAG));
        assertEquals(1, fm.getFragments().size());

        first.getDialog().findViewById(R.id.order_positive_btn).performClick();
        // Flushing transactions lets the dismissal finish, so the tag lookup returns null.
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("repeat"), answers);
        assertNull(fm.findFragmentByTag(TAG));

        OrderCostChangedDialog again = newDialog();
        show(fm, again);
        assertNotNull(again.getDialog());
        again.getDialog().findViewById(R.id.order_negative_btn).performClick();
        // No flush comes before this assert, since the listener is called during the click itself.
        assertEquals(List.of("repeat", "cancel"), answers);
    }
}
