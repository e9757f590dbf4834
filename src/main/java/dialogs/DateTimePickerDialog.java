package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import app.customization.CustomizationCache;
import ru.zenrenix.taxophone.R;

/**
 * Picks a date, or a date and a time, for a requirement or a pre-order. The result goes to the
 * callback: the picked moment, the current moment ("today"), or a reset.
 */
public class DateTimePickerDialog extends DialogFragment {

    public enum DateTimePickerMode {
        DATE,
        DATE_TIME
    }

    public interface DateTimePickerCallback {
        void onDateSelected(Date date);

        /**
         * Only the callers that ask for the reset button (setShowClear) get this.
         */
        default void onDateCleared() {
        }
    }

    private DateTimePickerMode mode = DateTimePickerMode.DATE_TIME;
    private Calendar initial;
    private boolean showClear;
    private boolean showNow = true;
    private boolean fullscreen;
    private boolean minDateRestricted = true;
    private boolean maxDateRestricted = true;
    private boolean autoDismiss;
    private boolean hostVisible = true;
    private boolean timeZoneLoaded = true;
    private DateTimePickerCallback callback;

    public void setMode(DateTimePickerMode mode) {
        this.mode = mode;
    }

    public void setInitialCalendar(Calendar calendar) {
        this.initial = calendar;
    }

    public void setShowClear(boolean showClear) {
        this.showClear = showClear;
    }

    public void setShowNow(boolean showNow) {
        this.showNow = showNow;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * No day before today can be picked.
     */
    public void setMinDateRestricted(boolean restricted) {
        this.minDateRestricted = restricted;
    }

    /**
     * No day later than the service takes pre-orders for can be picked.
     */
    public void setMaxDateRestricted(boolean restricted) {
        this.maxDateRestricted = restricted;
    }

    /**
     * Whether the view that opened the dialog was on screen; when it was not, the dialog closes
     * as soon as it shows.
     */
    public void setAutoDismiss(boolean hostVisible) {
        this.autoDismiss = true;
        this.hostVisible = hostVisible;
    }

    /**
     * A time can be confirmed only once the departure's time zone is known.
     */
    public void setTimeZoneLoaded(boolean loaded) {
        this.timeZoneLoaded = loaded;
    }

    public void setCallback(DateTimePickerCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = requireActivity().getLayoutInflater().inflate(R.layout.layout_date_time_picker_dialog, null);
        DatePicker datePicker = content.findViewById(R.id.date_picker);
        TimePicker timePicker = content.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        timePicker.setVisibility(mode == DateTimePickerMode.DATE_TIME ? View.VISIBLE : View.GONE);

        Calendar start = initial != null ? (Calendar) initial.clone() : Calendar.getInstance();
        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(start.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(start.get(Calendar.MINUTE));

        long now = System.currentTimeMillis();
        if (minDateRestricted) { // today in the zone the time is picked in, as the device's calendar reads the bound
            Calendar today = Calendar.getInstance(start.getTimeZone()), min = Calendar.getInstance();
            min.clear();
            min.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            datePicker.setMinDate(min.getTimeInMillis());
        }
        int daysAhead = CustomizationCache.getInstance().getInt("prior_order_days_before_limit");
        if (maxDateRestricted && daysAhead > 0) {
            datePicker.setMaxDate(now + daysAhead * 24L * 60 * 60 * 1000);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(),
                fullscreen ? android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen : 0)
                .setView(content)
                .setPositiveButton(R.string.app_ok, (d, w) -> deliver(datePicker, timePicker))
                .setNegativeButton(R.string.app_cancel, null);
        if (showClear) {
            builder.setNeutralButton(R.string.app_reset, (d, w) -> {
                if (callback != null) callback.onDateCleared();
            });
        } else if (showNow) {
            builder.setNeutralButton(R.string.picker_today, (d, w) -> {
                if (callback != null) callback.onDateSelected(new Date());
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(timeZoneLoaded));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (autoDismiss && !hostVisible) {
            dismissAllowingStateLoss();
        }
    }

    private void deliver(DatePicker datePicker, TimePicker timePicker) {
        Calendar picked = Calendar.getInstance();
        picked.clear();
        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        if (mode == DateTimePickerMode.DATE_TIME) {
            picked.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            picked.set(Calendar.MINUTE, timePicker.getMinute());
        }
        if (callback != null) {
            callback.onDateSelected(picked.getTime());
        }
    }
}
