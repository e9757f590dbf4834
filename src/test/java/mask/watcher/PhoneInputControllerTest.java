/*
 * Attaches a PhoneInputController built from the mask "+7 (___) ___-__-__" to an EditText. It
 * checks how typed, appended, pasted and erased text is laid into the mask, and which
 * PhoneInputState the callback reports last.
 */
package mask.watcher;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import mask.api.PhoneInputCallback;
import mask.api.PhoneSlotFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import parse.PhoneSlotParser;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PhoneInputControllerTest {

    @Test
    public void thePhoneOfAnotherPassengerFollowsTheMask() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        PhoneInputController controller = new PhoneInputController(
                PhoneSlotFactory.create(new PhoneSlotParser().parse("+7 (___) ___-__-__")));
        List<PhoneInputState> states = new ArrayList<>();
        controller.setCallback(new PhoneInputCallback() {
            @Override
            public boolean onValidate(String old, String actual) {
                return false;
            }

            // Each reported state is appended, so the last entry in the list is the current state.
            @Override
            public void onPhoneChanged(PhoneInputState phoneInputState, String phone) {
                states.add(phoneInputState);
            }
        });
        controller.attachTo(field);

        field.setText("912");
        // Three digits fill the brackets, and the space after them is added at once, giving "+7
        // (912) ".
        assertEquals("+7 (912) ", field.getText().toString());
        field.getText().append("3456789");
        assertEquals("+7 (912) 345-67-89", field.getText().toString());
        // With all ten digits in place, the state reported is FILLED.
        assertEquals(PhoneInputState.FILLED, states.get(states.size() - 1));
        // a pasted number with the country code keeps all its digits
        field.setText("+79123456780");
        // The pasted text holds 11 digits. The leading 7 matches the mask's own +7, which leaves
        // 9123456780 for the ten slots.
        assertEquals("+7 (912) 345-67-80", field.getText().toString());
        // erasing the dash at the end erases the digit before it
        field.setText("+7 (912) 345-");
        // "+7 (912) 345-" is 13 characters long, so delete(12, 13) removes the trailing dash, and
        // the 5 before it goes too.
        field.getText().delete(12, 13);
        assertEquals("+7 (912) 34", field.getText().toString());
        // With digits still missing, the state reported is PARTIAL.
        assertEquals(PhoneInputState.PARTIAL, states.get(states.size() - 1));
    }
}
