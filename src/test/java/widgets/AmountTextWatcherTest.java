/*
 * The amount watcher is attached to an EditText with a space as group separator and a comma as
 * decimal mark. The tests check that digits are regrouped by thousands, that the fraction is cut
 * to the allowed digits, and that text outside the min/max bounds is refused, with the last
 * accepted value kept.
 */
package widgets;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AmountTextWatcherTest {

    /**
     * The arguments are the field, the group separator, the decimal mark, the fraction digits, the
     * maximum and the minimum.
     */
    private static EditText amountField(int fractionDigits, double max, double min) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.addTextChangedListener(new AmountTextWatcher(editText, " ", ",", fractionDigits, max, min));
        return editText;
    }

    @Test
    public void groupsThousandsAndCutsTheFraction() {
        EditText editText = amountField(2, 10_000_000, 0);
        editText.setText("1234567");
        assertEquals("1 234 567", editText.getText().toString());
        editText.setText("1234,567");
        // With two fraction digits, "567" after the comma becomes "56", cut rather than rounded.
        assertEquals("1 234,56", editText.getText().toString());
    }

    @Test
    public void refusesAmountsOutOfBounds() {
        EditText editText = amountField(0, 500, -100);
        editText.setText("450");
        // 4501 exceeds 500, so the last accepted 450 stays. -150 falls below -100 and is refused
        // the same way, while -50 lies within the bounds and shows as typed.
        editText.setText("4501");
        assertEquals("450", editText.getText().toString());
        editText.setText("-150");
        assertEquals("450", editText.getText().toString());
        editText.setText("-50");
        assertEquals("-50", editText.getText().toString());
    }
}
