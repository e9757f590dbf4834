/*
 * Shows a tapped road event's type icon, name, comment and finish time in a custom view inside an
 * alert with an OK button. The event must be set before showing; the show overload refuses to show
 * without one, or when the activity is gone or closing, or the manager has saved its state.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

/**
 * Details of a road event whose marker was tapped: its type, comment and the time it lasts until.
 */
public class RoadEventDialog extends DialogFragment {

    private RoadEvent roadEvent;

    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    public void show(FragmentManager manager, String tag, Activity activity) {
        if (roadEvent == null || activity == null || activity.isFinishing() || manager.isStateSaved()) {
            return;
        }
        show(manager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_road_eventview, null);
        ImageView iconView = view.findViewById(R.id.event_icon);
        TextView titleView = view.findViewById(R.id.event_title);
        TextView commentView = view.findViewById(R.id.event_comment);
        TextView timeView = view.findViewById(R.id.event_time);
        // onCreateDialog still checks for a null event, because the plain show(manager, tag) skips
        // that check and would leave the layout's defaults in place.
        if (roadEvent != null) {
            RoadEventType type = roadEvent.getType();
            // With no type, the icon and title keep whatever the layout sets.
            if (type != null) {
                iconView.setImageResource(type.getIconResource());
                titleView.setText(type.getName());
            }
            commentView.setText(roadEvent.getComment());
            if (roadEvent.getFinishTime() != null) {
                // The time follows the device's 12- or 24-hour setting and is prefixed by the
                // localised label; with no finish time the line is hidden rather than left blank.
                timeView.setText(getString(R.string.road_event_finish_time) + " "
                        + DateFormat.getTimeFormat(requireContext()).format(roadEvent.getFinishTime()));
            } else {
                timeView.setVisibility(View.GONE);
            }
        }
        // OK has no listener, so pressing it only closes the dialog.
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
