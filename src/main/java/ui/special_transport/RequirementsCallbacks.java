package ui.special_transport;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import app.map.model.OrderStep;
import base.BaseView;
import ordertime.TimeProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;

/**
 * Work time of the chosen special-transport item: when the machine starts and when it finishes.
 * Each row opens a time picker, and the picked times are kept on the item itself, where the
 * request list shows them.
 */
public class RequirementsCallbacks extends BaseView {

    private TextView startTimeValue;
    private TextView endTimeValue;
    private TransportItem transportItem;
    private Listener listener;

    public RequirementsCallbacks(Context context) {
        super(context);
        initViews();
    }

    public interface Listener {
        void onRequest(OrderStep step);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_set_time, this, true);
        startTimeValue = findViewById(R.id.start_time_value);
        endTimeValue = findViewById(R.id.end_time_value);
        findViewById(R.id.start_time_clickable).setOnClickListener(view -> pickTime(true));
        findViewById(R.id.end_time_clickable).setOnClickListener(view -> pickTime(false));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTransportItem(TransportItem item) {
        transportItem = item;
        refreshAddresses();
    }

    /** Shows the item's start and finish; a time not picked yet shows nothing. */
    public void refreshAddresses() {
        startTimeValue.setText(formatTime(transportItem != null ? transportItem.startTime : null));
        endTimeValue.setText(formatTime(transportItem != null ? transportItem.finishTime : null));
    }

    /** The work time is taken once both times are set and the finish comes after the start. */
    public void onWorkTimeClick() {
        if (transportItem != null && transportItem.startTime != null && transportItem.finishTime != null
                && transportItem.finishTime.after(transportItem.startTime) && listener != null) {
            listener.onRequest(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        }
    }

    /** Back returns to the transport list and leaves the item's times as they are. */
    public boolean onBackPressed() {
        if (listener != null && isShown()) {
            listener.onRequest(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }
        return false;
    }

    private String formatTime(Date time) {
        return time != null ? TimeProvider.getInstance().formatDate(time, false) : null;
    }

    /** The picker starts from the time already set, or from now; the day stays the item's day. */
    private void pickTime(boolean start) {
        if (transportItem == null) {
            return;
        }
        Date current = start ? transportItem.startTime : transportItem.finishTime;
        Calendar calendar = Calendar.getInstance();
        if (current != null) {
            calendar.setTime(current);
        }
        new TimePickerDialog(getContext(), (picker, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (start) {
                transportItem.startTime = calendar.getTime();
            } else {
                transportItem.finishTime = calendar.getTime();
            }
            refreshAddresses();
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }
}
