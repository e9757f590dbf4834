package fragments;

import android.app.Dialog;

import java.util.HashSet;
import java.util.Set;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The app's dialogs: shown and dismissed through the fragment manager by their tag.
 */
public class BaseDialogFragment extends DialogFragment {

    // Tags of the dialogs on screen, so that one tag shows one dialog at a time
    private static final Set<String> shownTags = new HashSet<>();

    /**
     * Adds the dialog under the tag unless a dialog with that tag is on screen. A state already
     * saved drops the transaction instead of failing, as a dialog cannot be shown then.
     */
    public void showWithTag(FragmentManager fragmentManager, String tag) {
        if (fragmentManager == null || fragmentManager.isStateSaved() || shownTags.contains(tag)) {
            return;
        }
        shownTags.add(tag);
        show(fragmentManager, tag);
    }

    /**
     * Frees the tag once its dialog is closed, so that it can be shown again.
     */
    public void releaseTag(String tag) {
        shownTags.remove(tag);
    }

    /**
     * Shows again the dialog that stands under the tag, if one does and has been hidden.
     */
    public static void showDialog(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager == null ? null : fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            Dialog dialog = ((DialogFragment) fragment).getDialog();
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * Dismisses the dialog that stands under the tag; nothing happens when none does.
     */
    public static void dismissByTag(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager == null ? null : fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
        shownTags.remove(tag);
    }
}
