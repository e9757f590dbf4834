/*
 * Shows a titled text field for a flight number, fills it from the attached UpdatedOrder and hands
 * back what the user typed. The order must be set with setUpdatedOrder before updateView runs, or
 * the field is cleared; getNewFlightNumber reads the field, not the order, so edits appear only
 * there.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

import base.BaseView;

public class FlightNumberView extends BaseView {

    public FlightNumberView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private TextView title;
    private EditText flightNumberEdit;

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_flight_number_view, this, true);

        title = findViewById(R.id.text_view_flight_number_title);
        title.setText(R.string.menu_select_flight_number_title);

        flightNumberEdit = findViewById(R.id.edit_text_flight_number);
        // The hint reuses the title string, so an empty field repeats its label.
        flightNumberEdit.setHint(R.string.menu_select_flight_number_title);

        applyHintColor();
    }

    /**
     * Picks the hint color by the type of the hosting context; a context of any other type keeps
     * the hint color from the layout.
     */
    private void applyHintColor() {
        if (getContext() instanceof MainActivity) {
            flightNumberEdit.setHintTextColor(getResources().getColor(R.color.picker_switch_color));
        } else if (getContext() instanceof SelectCrewActivity) {
            flightNumberEdit.setHintTextColor(getResources().getColor(R.color.auth_view_toolbar_action_color));
        }
    }


    @Override
    protected void updateView() {
        flightNumberEdit.setText(getFlightNumber());
    }

    private String getFlightNumber() {
        // Null when no order is attached; setText(null) on the field then shows it empty.
        return updatedOrder != null ? updatedOrder.getFlightNumber() : null;
    }

    public String getNewFlightNumber() {
        // Normalizes the input, e.g. "  su 123 " becomes "SU 123"; upper-casing follows the
        // default locale.
        return flightNumberEdit.getText().toString().trim().toUpperCase();
    }

    private UpdatedOrder updatedOrder;

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }
}
