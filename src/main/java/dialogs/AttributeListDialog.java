package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Lets the user pick one of a list requirement's values (a number list or named values); the
 * listener gets the requirement and the index picked.
 */
public class AttributeListDialog extends DialogFragment {

    public interface AttributeListDialogListener {
        void onValueSelected(Requirement requirement, int which);
    }

    private Requirement requirement;
    private AttributeListDialogListener listener;

    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }

    public void setListener(AttributeListDialogListener listener) {
        this.listener = listener;
    }

    /**
     * The values as shown: the named values, or the numbers of a number list.
     */
    private String[] getItems() {
        List<String> items = new ArrayList<>();
        Requirement.Value value = requirement != null ? requirement.getValue() : null;
        if (value != null) {
            List<String> names = value.getTypeStrListValues();
            if (names != null) {
                items.addAll(names);
            } else if (value.getTypeNumListValues() != null) {
                for (Object number : value.getTypeNumListValues()) {
                    items.add(String.valueOf(number));
                }
            }
        }
        return items.toArray(new String[0]);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(requirement != null ? requirement.getName() : null)
                .setItems(getItems(), (dialog, which) -> {
                    if (listener != null) {
                        listener.onValueSelected(requirement, which);
                    }
                })
                .create();
    }
}
