/*
 * AlertDialogBuilder collects texts, button actions and colors into one Config. create attaches
 * that Config to a new ConfirmDialog, and show also replaces any dialog already under the same
 * tag. onCreateDialog turns the Config into an AlertDialog, and onStart colors its buttons once
 * they exist. onCancel and onDismiss run the stored actions. The Config lives only in a field, so
 * an instance the system recreates has none and closes itself.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.UUID;

import androidx.fragment.app.DialogFragment;

import fragments.BaseDialogFragment;

/**
 * The app's message dialog: a title, a message and up to four buttons (positive, negative,
 * neutral and an extra one), each with its action. It is a dialog fragment shown under a tag,
 * so that an activity can find and dismiss it; built with {@link AlertDialogBuilder}.
 */
public class ConfirmDialog extends BaseDialogFragment {
    /**
     * Returned by every static default getter and used as the prefix of createTag.
     */
    private static final String DEFAULT_TAG = "ConfirmDialog";

    private Config config;
    private String dialogTag;

    /** What the builder collected. */
    static final class Config {
        /**
         * For each text, a nonzero resource wins over the CharSequence form, whichever of the two
         * was set last.
         */
        CharSequence title;
        CharSequence message;
        int titleRes;
        int messageRes;
        /**
         * A nonzero positiveText also wins over positiveLabel; positiveAction is shared by both
         * forms.
         */
        int positiveText;
        CharSequence positiveLabel;
        int negativeText;
        int neutralText;
        int extraText;
        Runnable positiveAction;
        Runnable negativeAction;
        Runnable neutralAction;
        Runnable extraAction;
        Runnable cancelAction;
        Runnable dismissAction;
        int positiveColorRes;
        int neutralColorRes;
        /**
         * True unless the builder turns it off; false blocks back and outside taps.
         */
        boolean cancelable = true;
    }

    public String getDialogTag() {
        return dialogTag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (config == null) {
            // Recreated by the system without its actions: nothing to offer, so it goes away.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            // A Dialog still has to be returned, so the base class's plain one is used while the
            // fragment is being removed.
            return super.onCreateDialog(savedInstanceState);
        }
        // Title and message fall back from resource to CharSequence. When neither is set, that
        // part is left out.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (config.titleRes != 0) {
            builder.setTitle(config.titleRes);
        } else if (config.title != null) {
            builder.setTitle(config.title);
        }
        if (config.messageRes != 0) {
            builder.setMessage(config.messageRes);
        } else if (config.message != null) {
            builder.setMessage(config.message);
        }
        if (config.positiveText != 0) {
            // After a click, AlertDialog closes itself, so each button's action is followed by
            // onDismiss and the dismiss action.
            builder.setPositiveButton(config.positiveText, (dialog, which) -> run(config.positiveAction));
        } else if (config.positiveLabel != null) {
            builder.setPositiveButton(config.positiveLabel, (dialog, which) -> run(config.positiveAction));
        }
        if (config.negativeText != 0) {
            builder.setNegativeButton(config.negativeText, (dialog, which) -> run(config.negativeAction));
        }
        if (config.neutralText != 0) {
            builder.setNeutralButton(config.neutralText, (dialog, which) -> run(config.neutralAction));
        }
        if (config.extraText != 0) {
            // The extra button is a plain view set as the dialog's content, not a dialog button.
            // It has to dismiss the dialog itself before running its action.
            Button extra = new Button(requireContext());
            extra.setText(config.extraText);
            extra.setOnClickListener(view -> {
                dismissAllowingStateLoss();
                run(config.extraAction);
            });
            builder.setView(extra);
        }
        // Applied to the fragment, which decides whether back and outside taps cancel the dialog.
        setCancelable(config.cancelable);
        return builder.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog. getButton returns a button only after that, so coloring
        // has to come after this call.
        super.onStart();
        if (config != null && getDialog() instanceof AlertDialog) {
            AlertDialog dialog = (AlertDialog) getDialog();
            if (config.positiveColorRes != 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(requireContext(), config.positiveColorRes));
            }
            if (config.neutralColorRes != 0) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setTextColor(ContextCompat.getColor(requireContext(), config.neutralColorRes));
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The fragment's tag goes to releaseTag before the dismiss action runs.
        releaseTag(getTag());
        if (config != null) {
            run(config.dismissAction);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Runs only for a cancel (back or outside tap), not for a button click. The dismiss action
        // follows, from onDismiss.
        super.onCancel(dialog);
        if (config != null) {
            run(config.cancelAction);
        }
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * Collects the dialog's texts and actions. Every setter has a short form too
     * ({@code title}, {@code message}, {@code positiveButton} ...), as the screens call them.
     */
    public static class AlertDialogBuilder {
        private final AppCompatActivity activity;
        /**
         * One Config per builder, and create hands that same object to every dialog it makes. A
         * second create, or a setter called after create, changes dialogs that were already made.
         */
        private final Config config = new Config();

        public AlertDialogBuilder(AppCompatActivity activity) {
            this.activity = activity;
        }

        /** A tag of its own, so that the dialog does not replace another one. */
        public static String createTag() {
            // A fresh random UUID after the prefix, such as ConfirmDialog-<uuid>, keeps two
            // dialogs from sharing a tag, so show will not dismiss one to make room for the other.
            return DEFAULT_TAG + "-" + UUID.randomUUID();
        }

        /**
         * This and the other static getters below all return DEFAULT_TAG.
         */
        public static String defaultTag() {
            return DEFAULT_TAG;
        }

        public static String getDefaultTag() {
            return DEFAULT_TAG;
        }

        public static String getTag() {
            return DEFAULT_TAG;
        }

        public static String defaultStyle() {
            return DEFAULT_TAG;
        }

        public static String getDefaultStyle() {
            return DEFAULT_TAG;
        }

        public static String defaultParams() {
            return DEFAULT_TAG;
        }

        public static String defaultOptions() {
            return DEFAULT_TAG;
        }

        public static String getDefaultOptions() {
            return DEFAULT_TAG;
        }

        public static String defaultConfig() {
            return DEFAULT_TAG;
        }

        public static String defaultDialog() {
            return DEFAULT_TAG;
        }

        /**
         * Does not clear title, so a nonzero resource set here wins even if a CharSequence title
         * was set earlier.
         */
        public AlertDialogBuilder setTitle(int titleRes) {
            config.titleRes = titleRes;
            return this;
        }

        /**
         * Zeroes titleRes, so this title is shown even if a resource title was set before it.
         */
        public AlertDialogBuilder setTitle(CharSequence title) {
            config.titleRes = 0;
            config.title = title;
            return this;
        }

        public AlertDialogBuilder title(int titleRes) {
            return setTitle(titleRes);
        }

        public AlertDialogBuilder setTitleRes(int titleRes) {
            return setTitle(titleRes);
        }

        /**
         * Like setTitle(int): a nonzero resource wins over an earlier CharSequence message.
         */
        public AlertDialogBuilder setMessage(int messageRes) {
            config.messageRes = messageRes;
            return this;
        }

        /**
         * Zeroes messageRes, so this message replaces an earlier resource message.
         */
        public AlertDialogBuilder setMessage(CharSequence message) {
            config.messageRes = 0;
            config.message = message;
            return this;
        }

        public AlertDialogBuilder message(int messageRes) {
            return setMessage(messageRes);
        }

        public AlertDialogBuilder setMessageRes(int messageRes) {
            return setMessage(messageRes);
        }

        public AlertDialogBuilder setMessageText(CharSequence message) {
            return setMessage(message);
        }

        public AlertDialogBuilder setPositiveButton(int textRes, Runnable action) {
            config.positiveText = textRes;
            config.positiveAction = action;
            return this;
        }

        /**
         * Does not zero positiveText. After setPositiveButton(R.string.x, a) then
         * setPositiveButton("Go", b), the button shows R.string.x and runs b.
         */
        public AlertDialogBuilder setPositiveButton(CharSequence text, Runnable action) {
            config.positiveLabel = text;
            config.positiveAction = action;
            return this;
        }

        /**
         * With no action, the button only closes the dialog.
         */
        public AlertDialogBuilder setPositiveButton(int textRes) {
            return setPositiveButton(textRes, null);
        }

        public AlertDialogBuilder positiveButton(int textRes, Runnable action) {
            return setPositiveButton(textRes, action);
        }

        public AlertDialogBuilder setNegativeButton(int textRes, Runnable action) {
            config.negativeText = textRes;
            config.negativeAction = action;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textRes) {
            return setNegativeButton(textRes, null);
        }

        public AlertDialogBuilder negativeButton(int textRes, Runnable action) {
            return setNegativeButton(textRes, action);
        }

        public AlertDialogBuilder setNeutralButton(int textRes, Runnable action) {
            config.neutralText = textRes;
            config.neutralAction = action;
            return this;
        }

        public AlertDialogBuilder setExtraButton(int textRes, Runnable action) {
            config.extraText = textRes;
            config.extraAction = action;
            return this;
        }

        /**
         * Stored in the Config and applied to the fragment in onCreateDialog.
         */
        public AlertDialogBuilder setCancelable(boolean cancelable) {
            config.cancelable = cancelable;
            return this;
        }

        public AlertDialogBuilder cancelable(boolean cancelable) {
            return setCancelable(cancelable);
        }

        /**
         * Runs only when the dialog is cancelled, not when a button is clicked.
         */
        public AlertDialogBuilder setOnCancelListener(Runnable action) {
            config.cancelAction = action;
            return this;
        }

        public AlertDialogBuilder onCancel(Runnable action) {
            return setOnCancelListener(action);
        }

        /**
         * Runs on every dismissal: after buttons, after a cancel and when show replaces this
         * dialog.
         */
        public AlertDialogBuilder setOnDismissListener(Runnable action) {
            config.dismissAction = action;
            return this;
        }

        public AlertDialogBuilder setPositiveButtonColor(int colorRes) {
            config.positiveColorRes = colorRes;
            return this;
        }

        public AlertDialogBuilder setNeutralButtonColor(int colorRes) {
            config.neutralColorRes = colorRes;
            return this;
        }

        /** The dialog, not shown yet, under the tag. */
        public ConfirmDialog create(String tag) {
            // A new ConfirmDialog that shares this builder's Config and is not yet shown. The tag
            // is stored but not used by this method.
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.config = config;
            dialog.dialogTag = tag;
            return dialog;
        }

        public ConfirmDialog build(String tag) {
            return create(tag);
        }

        /** Shows the dialog under the tag, in place of one already shown under it. */
        public ConfirmDialog show(String tag) {
            ConfirmDialog dialog = create(tag);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Once the state is saved, the dialog is returned without being shown, because
            // committing the fragment would fail.
            if (fragmentManager.isStateSaved()) {
                return dialog;
            }
            // Any fragment under this tag must be a DialogFragment, or the cast fails. Reusing the
            // default tag therefore closes the dialog shown before.
            DialogFragment previous = (DialogFragment) fragmentManager.findFragmentByTag(tag);
            if (previous != null) {
                // The old dialog is closed even if state would be lost, and its own dismiss action
                // runs.
                previous.dismissAllowingStateLoss();
            }
            dialog.show(fragmentManager, tag);
            return dialog;
        }
    }

    /** The same builder under its shorter name. */
    public static class Builder extends AlertDialogBuilder {
        /**
         * Takes the same activity, which the builder uses only to reach its fragment manager in
         * show.
         */
        public Builder(AppCompatActivity activity) {
            super(activity);
        }
    }
}
