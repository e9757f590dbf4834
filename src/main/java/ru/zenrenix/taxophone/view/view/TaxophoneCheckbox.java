/*
 * A settings row with a switch, a title and an optional description, where tapping anywhere on the
 * row toggles the switch. Checked changes reach a single CheckedChangeListener through
 * setSwitchListener. Setting the description text also reshapes the layout. An empty description
 * hides its view and ties the switch's bottom to the row's bottom, while a non-empty one shows it
 * and frees that constraint.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import base.BaseView;

public class TaxophoneCheckbox extends BaseView {

    public interface CheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    private ConstraintLayout rootView;
    private SwitchCompat checkSwitch;
    private TextView titleView;
    private TextView descView;

    public void setTitleText(@StringRes int resId) {
        titleView.setText(resId);
    }

    /**
     * Resolves the resource to decide emptiness, so an empty string resource also hides the
     * description.
     */
    public void setDescText(@StringRes int resId) {
        descView.setText(resId);
        updateDescVisibility(getContext().getResources().getString(resId).isEmpty());
    }

    public void setDescText(String text) {
        descView.setText(text);
        // A null text counts as empty and hides the description.
        updateDescVisibility(text == null || text.isEmpty());
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    /**
     * Attributes are read before the layout is inflated, so a smallHeight above 0 sets the row's
     * own height first.
     */
    public TaxophoneCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attached to this view, so the returned view is this row itself and the lookups search
        // its new children.
        View rootLayout = inflater.inflate(R.layout.layout_taxophone_checkbox, this, true);

        rootView = rootLayout.findViewById(R.id.root_view);
        checkSwitch = rootLayout.findViewById(R.id.taxophone_checkbox_switch);
        titleView = rootLayout.findViewById(R.id.taxophone_checkbox_title);
        descView = rootLayout.findViewById(R.id.taxophone_checkbox_desc);
        setOnClickListener(this::onRootClick);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TaxophoneCheckbox);
        int smallHeight = (int) typedArray.getDimension(R.styleable.TaxophoneCheckbox_smallHeight, 0);
        typedArray.recycle();

        if (smallHeight > 0) {
            ViewAnimUtils.setHeight(this, smallHeight);
        }
    }

    /**
     * performClick on the switch toggles it and fires its checked-change listener. A disabled
     * switch makes the row ignore the click entirely.
     */
    private void onRootClick(View v) {
        if (checkSwitch.isEnabled()) {
            checkSwitch.performClick();
        }
    }

    /**
     * Passes on only the new state; a null listener is ignored.
     */
    private static void notifyChecked(CheckedChangeListener listener, CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            listener.onCheckedChanged(isChecked);
        }
    }

    private void hideDesc() {
        descView.setVisibility(View.GONE);
    }

    private void showDesc() {
        descView.setVisibility(View.VISIBLE);
    }

    /**
     * Constraints change at once, while the visibility change is posted to run later on the view's
     * queue.
     */
    private void updateDescVisibility(boolean descEmpty) {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootView);

        if (descEmpty) {
            descView.post(() -> hideDesc());
            set.connect(R.id.taxophone_checkbox_switch, ConstraintSet.BOTTOM, R.id.root_view, ConstraintSet.BOTTOM);
        } else {
            descView.post(() -> showDesc());
            set.clear(R.id.taxophone_checkbox_switch, ConstraintSet.BOTTOM);
        }

        set.applyTo(rootView);
        requestLayout();
    }

    @Override
    public void updateView() {
    }

    public boolean isChecked() {
        return checkSwitch.isChecked();
    }

    public void setChecked(boolean checked) {
        checkSwitch.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the switch is disabled. The row itself stays enabled, but its clicks are ignored
        // while the switch is disabled.
        checkSwitch.setEnabled(enabled);
    }

    /**
     * Replaces any earlier listener. setChecked also triggers it when the state actually changes.
     */
    public void setSwitchListener(CheckedChangeListener listener) {
        checkSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> notifyChecked(listener, buttonView, isChecked));
    }

    public void setTitleStyleBold(boolean bold) {
        // A null typeface together with a style picks the default family in that style.
        titleView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

}
