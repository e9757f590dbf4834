package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;

/**
 * This activity extends keyboard control activity with fragment replacing, and with the screen's
 * containers of views: a container shows one view, or a stack of views pushed over each other.
 */

public class FragmentsActivity extends KeyboardControlActivity {
    /**
     * Replaces current view with fragment view.
     *
     * @param fragmentContainerId ID of container view.
     * @param fragment            Fragment to show.
     * @param addToBackStack      Should we add a fragment to stack.
     */

    protected void replaceFragment(int fragmentContainerId, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.fragment_opacity_transition_animation_enter,R.anim.fragment_opacity_transition_animation_exit);
        fragmentTransaction.replace(fragmentContainerId, fragment);
        // Without back stack the commit allows state loss, so it can run after state is saved.
        if (!addToBackStack) {
            fragmentTransaction.commitNowAllowingStateLoss();
        } else {
            fragmentTransaction.addToBackStack(null);
            // A normal commit is used unless state is already saved; then the commit allowing
            // state loss is used instead.
            if (getSupportFragmentManager().isStateSaved()) {
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.commit();
            }

            // Pending transactions run at once so the new fragment is in place before the method
            // returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /** Makes the view the only one in the container with the given id. */
    protected void attachView(int containerId, View view) {
        attachView((ViewGroup) findViewById(containerId), view);
    }

    protected void attachView(ViewGroup container, View view) {
        if (view.getParent() == container && container.getChildCount() == 1) {
            return;
        }
        clearContainer(container);
        pushView(container, view);
    }

    /** Puts the view over those already in the container; popView returns to them. */
    protected void pushView(int containerId, View view) {
        pushView((ViewGroup) findViewById(containerId), view);
    }

    protected void pushView(ViewGroup container, View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
    }

    /** Takes off the views pushed over the given one, which is on top again. */
    protected void popView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) view.getParent();
            int index = container.indexOfChild(view);
            container.removeViews(index + 1, container.getChildCount() - index - 1);
        }
    }

    protected void clearContainer(ViewGroup container) {
        container.removeAllViews();
    }
}
