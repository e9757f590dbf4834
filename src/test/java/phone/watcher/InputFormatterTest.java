/*
 * Installs an InputFormatter built from a MaskedText of the mask "+7 (___) ___-__-__" on an
 * EditText. It checks that text that is set, and text appended later, is laid into the mask.
 */
package phone.watcher;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.maskedtext.MaskedText;
import parser.PhoneSlotParser;

/**
 * The phone field of the log-in screen keeps its text in the mask while the user types.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InputFormatterTest {

    @Test
    public void typedDigitsAreFormattedAndStayFormattedWhenMoreAreTyped() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        new InputFormatter(MaskedText.fromSlots(new PhoneSlotParser().parse("+7 (___) ___-__-__"))).installOn(field);

        field.setText("9001");
        // The first three digits fill the brackets, the closing bracket and space are inserted,
        // and the fourth digit starts the next group.
        assertEquals("+7 (900) 1", field.getText().toString());

        field.append("234567");
        // Appended text is formatted too: the six new digits continue after the 1 and complete
        // 123-45-67.
        assertEquals("+7 (900) 123-45-67", field.getText().toString());
    }
}
