/*
 * Row view with a radio icon and a title that forwards clicks anywhere on the row to an
 * ItemClickListener. setChecked only stores the flag, so updateView must be called afterwards to
 * redraw the icon and opacity. Clicking never toggles the flag itself; whoever owns the listener
 * decides which item is checked and redraws it.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

public class CustomRadioButtonItemView extends BaseView {

    /**
     * Titles can be set right after construction, because initViews has already found titleView.
     */
    public void setTitle(final int textId) {
        titleView.setText(textId);
    }

    public void setTitle(final String title) {
        titleView.setText(title);
    }

    public interface ItemClickListener {

        void onItemClick();
    }

    private ImageView iconView;
    private TextView titleView;

    private boolean checked;

    private ItemClickListener listener;

    public CustomRadioButtonItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        final View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_radio_button_item_view, this, true);
        titleView = rootView.findViewById(R.id.custom_radio_button_title);
        iconView = rootView.findViewById(R.id.custom_radio_button_icon);
        setupClick();
    }

    /**
     * With no listener set, clicks are ignored.
     */
    private void onItemClicked(final View v) {
        if (listener != null) {
            listener.onItemClick();
        }
    }

    private void setupClick() {
        setOnClickListener(this::onItemClicked);
    }

    @Override
    public void updateView() {
        // A checked row is fully opaque with the active icon; an unchecked row drops to 40%
        // opacity with the empty inactive icon.
        if (checked) {
            setAlpha(1.0f);
            iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
        } else {
            setAlpha(0.4f);
            iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        }
    }

    public boolean isChecked() { return checked; }

    public void setChecked(final boolean isChecked) {
        this.checked = isChecked;
    }

    public void setListener (ItemClickListener listener) {
        this.listener = listener;
    }
}
