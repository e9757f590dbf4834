package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This activity provides methods for keyboard control.
 */

public class KeyboardControlActivity extends AppCompatActivity {
    /**
     * Hides keyboard.
     *
     * @param view Editable view.
     */

    protected void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Hiding uses the view's window token, so the view must be attached to a window.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows keyboard.
     *
     * @param view Editable view.
     */

    protected void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Showing takes effect only if the view can receive input focus.
            inputMethodManager.showSoftInput(view, 0);
        }
    }
}
