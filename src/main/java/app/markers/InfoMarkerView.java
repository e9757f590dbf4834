/*
 * Map info marker showing a fixed on-the-way title and a travel time. setDurationMinutes stores
 * the minutes. updateViews formats them with string resources, as hours and minutes or as minutes
 * alone.
 */
package app.markers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

import base.BaseView;

public class InfoMarkerView extends BaseView {
    private TextView titleView;
    private TextView subtitleView;
    private int durationMinutes;

    public InfoMarkerView(final Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_info_marker_view, this, true);
        titleView = findViewById(R.id.info_marker_title);
        subtitleView = findViewById(R.id.info_marker_subtitle);
        // Alpha zero makes the view's own background fully transparent, so only the inflated
        // content is drawn.
        setBackgroundColor(Color.parseColor("#00000000"));
    }

    @Override
    public void updateViews() {
        titleView.setText(R.string.available_crews_status_on_the_way);

        // Example: 135 gives hours 2 and minutes 135 - 120 = 15 for the hours-minutes pattern. 45
        // gives hours 0, so the minutes-only pattern gets 45.
        int hours = durationMinutes / 60;
        int minutes = durationMinutes;

        if (hours > 0) {
            String hhMM = getContext().getString(R.string.time_hours_minutes_abbr);
            minutes -= hours * 60;
            subtitleView.setText(String.format(hhMM, hours, minutes).replace(".", ""));
        } else {
            String mins = getContext().getString(R.string.time_minutes_abbr);
            subtitleView.setText(String.format(mins, durationMinutes).replace(".", ""));
        }
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }
}
