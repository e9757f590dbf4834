/*
 * Presses one button of the OrderListener dialog for a given result type and records the pair of
 * flags its listener receives. A positive press after NO_MAIL_ERROR gives authRequired only, after
 * REQUEST_ERROR confirmed only, and after REQUEST_SUCCESS neither. A negative press after
 * REQUEST_ERROR also gives neither.
 */
package dialogs;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import ru.zenrenix.taxophone.Start;

/** The invoice result dialog: which way each of its buttons sends the screen. */
@RunWith(RobolectricTestRunner.class)
public class OrderListenerTest {
    /**
     * The last listener call as "confirmed/authRequired", for example "false/true".
     */
    private String result;

    /**
     * A new activity and dialog are built per call, so each press starts from a fresh screen and
     * only overwrites result.
     */
    private void press(OrderListener.ResultType type, int button) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        OrderListener dialog = new OrderListener(type);
        dialog.setListener((confirmed, authRequired) -> result = confirmed + "/" + authRequired);
        dialog.show(activity.getSupportFragmentManager(), null, activity);
        // Commits the show at once, so getDialog() returns the AlertDialog whose button is
        // clicked.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void closeScreens() {
        Start.closeScreens();
    }

    @Test
    public void withoutAnEmailTheProfileIsOpenedAndAFailedRequestIsRepeated() {
        press(OrderListener.ResultType.NO_MAIL_ERROR, DialogInterface.BUTTON_POSITIVE);
        assertEquals("false/true", result);

        press(OrderListener.ResultType.REQUEST_ERROR, DialogInterface.BUTTON_POSITIVE);
        assertEquals("true/false", result);
    }

    @Test
    public void aSentInvoiceOrACancelClosesTheInvoice() {
        press(OrderListener.ResultType.REQUEST_SUCCESS, DialogInterface.BUTTON_POSITIVE);
        assertEquals("false/false", result);

        press(OrderListener.ResultType.REQUEST_ERROR, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("false/false", result);
    }
}
