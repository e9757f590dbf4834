package inputs;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import views.CommentInputFilter;
import views.NumbersInputFilter;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InputFiltersTest {

    private static String typed(InputFilter filter, String text) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setFilters(new InputFilter[]{filter});
        editText.setText(text);
        return editText.getText().toString();
    }

    @Test
    public void numberFieldsKeepOnlyWhatTheValueMayHold() {
        assertEquals("1.23", typed(new DecimalInputFilter(), "1.2,3a"));
        IntegerInputFilter integerFilter = new IntegerInputFilter();
        integerFilter.setAllowedChars("- ");
        assertEquals("-1 200", typed(integerFilter, "-1 20.x0"));
        assertEquals("12", typed(new NumbersInputFilter(), "1a2"));
    }

    @Test
    public void commentsLoseEmojiAndControlCharacters() {
        assertEquals("Entrance 2\nring twice", typed(new CommentInputFilter(), "Entrance 2\uD83D\uDE00\u0007\nring twice"));
    }
}
