/*
 * Shows AttributeErrorDialog twice in one AppCompat host and records which listener callback each
 * button press reaches. With retry disallowed, the positive button is hidden and the negative one
 * confirms. With retry allowed, the positive one asks for a retry.
 */
package dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.view.View;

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

/** The rejected attribute value: give the order up, or go back and correct it where allowed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AttributeErrorDialogTest {

    /**
     * AppCompatActivity rejects a theme that is not an AppCompat theme, so the theme is set before
     * super.onCreate() applies it.
     */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Listener calls in the order they happen, across both dialogs of the test.
     */
    private final List<String> answers = new ArrayList<>();

    private AttributeErrorDialog show(FragmentManager fm, boolean canRetry, String tag) {
        AttributeErrorDialog dialog = new AttributeErrorDialog();
        dialog.setValue("Entrance 12");
        dialog.setCanRetry(canRetry);
        dialog.setListener(new AttributeErrorDialog.Listener() {
            @Override
            public void onConfirm() {
                answers.add("confirm");
            }

            @Override
            public void onRetry() {
                answers.add("retry");
            }

            @Override
            public void onError(int errorRes) {
                answers.add("error");
            }
        });
        dialog.show(fm, tag);
        // executePendingTransactions() commits the show at once and idleMainLooper() runs posted
        // work, so getDialog() and its buttons exist when the helper returns.
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @After
    public void closeScreens() {
        Start.closeScreens();
    }

    @Test
    public void retryIsOfferedOnlyWhereTheOrderCanBeCorrected() {
        FragmentManager fm = Robolectric.buildActivity(HostActivity.class).setup().get().getSupportFragmentManager();

        AttributeErrorDialog fixed = show(fm, false, "a");
        // Without retry, the positive button is GONE, and the negative press that follows is the
        // one expected to call onConfirm().
        assertEquals(View.GONE, fixed.getDialog().findViewById(R.id.order_positive_btn).getVisibility());
        fixed.getDialog().findViewById(R.id.order_negative_btn).performClick();

        AttributeErrorDialog correctable = show(fm, true, "b");
        // With retry allowed, the positive button calls onRetry().
        correctable.getDialog().findViewById(R.id.order_positive_btn).performClick();

        // onError() is never called; the list holds exactly one answer per press.
        assertEquals(List.of("confirm", "retry"), answers);
    }
}
