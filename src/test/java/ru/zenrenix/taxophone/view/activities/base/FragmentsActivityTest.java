/*
 * A minimal FragmentsActivity subclass gives each test a fresh screen whose root is a FrameLayout
 * with a fixed id holding one EditText. The tests drive the helpers this screen inherits: showing
 * and hiding the soft keyboard, replacing fragments with and without the back stack, and pushing
 * and popping views over an attached one. The plain Android Application runs these screens, so no
 * app start-up logic takes part. After each test, Start.closeScreens tears the screens down.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ru.zenrenix.taxophone.Start;

/** The keyboard and fragment handling every screen of the base chain inherits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentsActivityTest {
    /**
     * The root is the only view given an id, so any fixed value works; both findViewById and the
     * fragment manager locate the container by it.
     */
    private static final int CONTAINER = 0x7f0a7777;

    public static class Screen extends FragmentsActivity {
        EditText input;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that it is in place before the base class
            // sets up the window.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(CONTAINER);
            input = new EditText(this);
            root.addView(input);
            setContentView(root);
        }
    }

    private static Screen start() {
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    @After
    public void closeScreens() {
        Start.closeScreens();
    }

    @Test
    public void theKeyboardOpensForAnInputAndClosesAgain() {
        Screen screen = start();
        InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input takes focus first, because the soft keyboard is shown for a focused view.
        screen.input.requestFocus();

        screen.showKeyboard(screen.input);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        screen.hideKeyboard(screen.input);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void aReplacedFragmentTakesTheContainerAndGoesBackFromTheStack() {
        Screen screen = start();
        Fragment first = new Fragment();
        Fragment second = new Fragment();

        screen.replaceFragment(CONTAINER, first, false);
        // The first fragment goes in without the back stack and the second with it, so one pop
        // returns the container to the first.
        screen.replaceFragment(CONTAINER, second, true);
        assertEquals(second, screen.getSupportFragmentManager().findFragmentById(CONTAINER));

        // The immediate pop runs synchronously, so the next assertion already sees its result.
        screen.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(first, screen.getSupportFragmentManager().findFragmentById(CONTAINER));
    }

    @Test
    public void pushedViewsCoverTheAttachedOneUntilPoppedBackToIt() {
        Screen screen = start();
        FrameLayout container = screen.findViewById(CONTAINER);
        View methods = new View(screen);
        View bonus = new View(screen);
        View promo = new View(screen);

        screen.attachView(CONTAINER, methods);
        assertEquals(1, container.getChildCount());
        screen.pushView(CONTAINER, bonus);
        screen.pushView(CONTAINER, promo);
        assertEquals(promo, container.getChildAt(2));

        // Popping back to the attached view removes both pushed views above it: the container goes
        // from 3 children to 1.
        screen.popView(methods);
        assertEquals(1, container.getChildCount());
        assertEquals(methods, container.getChildAt(0));

        // This overload takes the container view rather than its id, and it replaces the
        // container's content, leaving bonus as the only child.
        screen.attachView(container, bonus);
        assertEquals(1, container.getChildCount());
        assertEquals(bonus, container.getChildAt(0));
    }
}
