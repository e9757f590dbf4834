/*
 * Exercises ConfirmDialog through its two builders on an AppCompat host: AlertDialogBuilder, with
 * setter-style methods, and Builder, with short names. The tests check that a button runs its
 * action, fires the dismiss listener and removes the fragment; that showing under an occupied tag
 * leaves a single fragment; that createTag() gives a different tag on each call; and that a
 * dismissed dialog's tag can be used by the next one. The main looper is idled after each show and
 * click so the fragment work has run before the asserts.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import ru.zenrenix.taxophone.Start;

/** The message dialogs every screen shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConfirmDialogTest {

    /**
     * The theme is set before super.onCreate() because AppCompatActivity and its dialogs need an
     * AppCompat theme.
     */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    private static HostActivity startHost() {
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @After
    public void closeScreens() {
        Start.closeScreens();
    }

    @Test
    public void aButtonRunsItsActionAndClosesTheDialog() {
        HostActivity activity = startHost();
        AtomicInteger confirmed = new AtomicInteger();
        AtomicInteger dismissed = new AtomicInteger();

        // A null action is passed for the negative button; only the positive one is pressed below.
        ConfirmDialog dialog = new ConfirmDialog.AlertDialogBuilder(activity)
                .setTitle("Attention")
                .setMessage("Cancel the order?")
                .setPositiveButton(android.R.string.ok, confirmed::incrementAndGet)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dismissed::incrementAndGet)
                .show("cancel-order");
        ShadowLooper.idleMainLooper();

        assertTrue(dialog.getDialog().isShowing());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // One click gives one action and one dismiss callback, and removes the fragment registered
        // under "cancel-order".
        assertEquals(1, confirmed.get());
        assertEquals(1, dismissed.get());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("cancel-order"));
    }

    @Test
    public void aSecondDialogUnderTheSameTagReplacesTheFirst() {
        HostActivity activity = startHost();
        new ConfirmDialog.Builder(activity).title(android.R.string.dialog_alert_title)
                .positiveButton(android.R.string.ok, null).show(ConfirmDialog.Builder.defaultTag());
        ShadowLooper.idleMainLooper();
        // Shown under the same default tag as the first dialog; the size check below shows the
        // first was not kept beside it.
        ConfirmDialog second = new ConfirmDialog.Builder(activity).message(android.R.string.cancel)
                .positiveButton(android.R.string.ok, null).show(ConfirmDialog.Builder.defaultTag());
        ShadowLooper.idleMainLooper();

        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertNotNull(second.getDialog());
    }

    @Test
    public void createdTagsDoNotClash() {
        // Two calls in a row must give different strings, so dialogs created with generated tags
        // do not share one.
        assertTrue(!ConfirmDialog.AlertDialogBuilder.createTag().equals(ConfirmDialog.AlertDialogBuilder.createTag()));
    }

    @Test
    public void aClosedDialogFreesItsTagForTheNextCheckDialog() {
        HostActivity activity = startHost();
        // create() builds the dialog without showing it; showWithTag() then adds it under the same
        // tag string.
        ConfirmDialog first = new ConfirmDialog.AlertDialogBuilder(activity)
                .setMessage("Pre-order is not available")
                .setPositiveButton(android.R.string.ok, null)
                .create("order-check");
        first.showWithTag(activity.getSupportFragmentManager(), "order-check");
        ShadowLooper.idleMainLooper();
        // Dismissing and then idling removes the first fragment before the second is shown under
        // "order-check".
        first.dismiss();
        ShadowLooper.idleMainLooper();

        ConfirmDialog second = new ConfirmDialog.AlertDialogBuilder(activity)
                .setMessage("Pre-order is not available")
                .setPositiveButton(android.R.string.ok, null)
                .create("order-check");
        second.showWithTag(activity.getSupportFragmentManager(), "order-check");
        ShadowLooper.idleMainLooper();

        assertNotNull(second.getDialog());
        assertTrue(second.getDialog().isShowing());
    }
}
