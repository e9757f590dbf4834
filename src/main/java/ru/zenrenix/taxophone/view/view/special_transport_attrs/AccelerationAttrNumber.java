/*
 * A labelled number-entry row: it inflates a layout with tinted minus and plus controls, a name
 * label and an EditText. The name is stored by setAttrName and only reaches the label when
 * updateState or refreshAttr runs. Callers read and write the value through getEditText; the minus
 * and plus views get only their tinted backgrounds here, with no click handling.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

public class AccelerationAttrNumber extends BaseView {
    private TextView attrNameView;
    private EditText valueEditText;
    private String attrName;

    public AccelerationAttrNumber(Context context) {
        super(context);
        initViews();
    }

    public AccelerationAttrNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_acceleration_attr_number, this, true);

        // Both controls use the same accent and darker-accent pair, one for each state of the
        // tinted background.
        View subBackground = findViewById(R.id.value_minus);
        subBackground.setBackground(
                BitmapUtils.getTintedBackground(R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken)
        );

        View addBackground = findViewById(R.id.value_plus);
        addBackground.setBackground(
                BitmapUtils.getTintedBackground(R.drawable.ic_add_value, R.color.accent, R.color.accent_darken)
        );

        attrNameView = findViewById(R.id.attr_name);
        valueEditText = findViewById(R.id.number_value);
    }

    @Override
    public void updateState() {
        // The label shows null, which is empty, until setAttrName has been called.
        attrNameView.setText(attrName);
    }

    /** Shows the current name; the screens that hold the row call this after setAttrName. */
    public void refreshAttr() {
        updateState();
    }

    public void setAttrName(String attrName) {
        // Only stores the name; the label is unchanged until refreshAttr.
        this.attrName = attrName;
    }

    public EditText getEditText() {
        return valueEditText;
    }
}
