package ru.zenrenix.taxophone.view.activities.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;

/**
 * This activity extends keyboard control activity with fragment replacing.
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
            try {
                // A normal commit is tried first; if state is already saved, the commit allowing
                // state loss is used instead.
                fragmentTransaction.commit();
            } catch (IllegalStateException exception) {
                fragmentTransaction.commitAllowingStateLoss();
            }

            // Pending transactions run at once so the new fragment is in place before the method
            // returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }
}
