/*
 * Draws one address row: a title, a label above it, a subtitle, a type icon and a drag handle,
 * filled from address fields inherited from AddressPresentationView. refresh sets the icon, then
 * the label, then the title and subtitle, then the title colour. Label and subtitle sizes are
 * chosen after layout from how many lines the title takes. WorkMode decides whether an arrival
 * with neither title nor coordinates shows the arrival placeholder, and DisplayMode picks the
 * title colour.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class CompoundSimpleTextView extends AddressPresentationView {
    private TextView addressNameView;
    private ImageView dragIconView;

    /**
     * Default UNCREATED_ORDER, so the empty-arrival placeholder rule applies only after
     * setWorkMode(CREATED_ORDER).
     */
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;
    /**
     * No default: setDisplayMode must be called before refresh, because switching on a null enum
     * throws NullPointerException.
     */
    private DisplayMode displayMode;

    public CompoundSimpleTextView(Context context) {
        super(context);
        initLayout();
    }

    public CompoundSimpleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_simple_text_view, this, true);
        findViews();
    }

    /**
     * Also assigns the label, subtitle, icon and root view fields inherited from the parent.
     */
    private void findViews() {
        addressNameView = findViewById(R.id.address_name);
        addressNameView.post(this::invalidateName);

        labelView = findViewById(R.id.address_name_sup);
        subtitleView = findViewById(R.id.address_name_sub);
        dragIconView = findViewById(R.id.icon_drag_address);
        iconView = findViewById(R.id.address_icon);
        rootView = findViewById(R.id.root_view);
    }

    private void invalidateName() {
        addressNameView.invalidate();
    }

    /**
     * Posted from updateTexts because getLineCount returns 0 until the title has a layout. One
     * line gives label and subtitle small_text_size and two lines give micro_text_size. Any other
     * count, including 0, leaves the sizes as they were.
     */
    private void updateTextSizes() {
        int titleLineCount = addressNameView.getLineCount();
        int textSizeInPixels;

        if (titleLineCount == 1) {
            textSizeInPixels = (int) getResources().getDimension(R.dimen.small_text_size);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
        } else if (titleLineCount == 2) {
            textSizeInPixels = (int) getResources().getDimension(R.dimen.micro_text_size);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
        }
    }

    /**
     * The text comes from displayingAddress first, then beforeCreating, then a placeholder. With
     * no address and type STOP, the title keeps its previous text while the subtitle is cleared.
     */
    private void updateTexts() {
        if (displayingAddress != null) {
            addressNameView.setText(displayingAddress.getTitle());
            subtitleView.setText(displayingAddress.getSubtitle());
        } else if (beforeCreating != null) {
            // In a created order, an address with an empty title and no coordinates shows the
            // arrival placeholder instead of a blank title.
            if (workMode == WorkMode.CREATED_ORDER
                    && TextUtils.isEmpty(beforeCreating.getTitle())
                    && !beforeCreating.withCoordinates()) {
                addressNameView.setText(R.string.arrival_address_lable);
                subtitleView.setText(null);
            } else {
                addressNameView.setText(beforeCreating.getTitle());
                subtitleView.setText(beforeCreating.getSubtitle());
            }
        } else {
            // no address yet: show the placeholder for its type
            if (addressType == AddressType.DEPARTURE) {
                addressNameView.setText(R.string.departure_address_lable);
            } else if (addressType == AddressType.ARRIVAL || addressType == AddressType.NONE) {
                addressNameView.setText(R.string.arrival_address_lable);
            }

            subtitleView.setText(null);
        }

        addressNameView.post(this::updateTextSizes);
    }

    /**
     * Unlike updateTexts, a suggestedAddress alone is enough to show a label. The created-order
     * empty-arrival case clears the label, matching the placeholder title set in updateTexts.
     */
    private void updateSecondaryTexts() {
        if (displayingAddress == null && suggestedAddress == null && beforeCreating == null) {
            labelView.setText(null);
        } else if (addressType == AddressType.DEPARTURE) {
            labelView.setText(R.string.departure_address_label);
        } else if (addressType == AddressType.ARRIVAL) {
            if (workMode == WorkMode.CREATED_ORDER
                    && beforeCreating != null
                    && TextUtils.isEmpty(beforeCreating.getTitle())
                    && !beforeCreating.withCoordinates()) {
                labelView.setText(null);
            } else {
                labelView.setText(R.string.arrival_address_label);
            }
        } else if (addressType == AddressType.STOP) {
            labelView.setText(getStopTypeString());
        } else {
            labelView.setText(null);
        }
    }

    private void updateColors() {
        switch (displayMode) {
            case PRE_SCREEN:
            case COMBO_ADDR:
                addressNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.un_focused_address_text_color));
                break;
            case TRACK_LIST:
                addressNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                break;
        }
    }

    @Override
    public void refresh() {
        updateIcon();
        updateSecondaryTexts();
        updateTexts();
        updateColors();
    }

    /**
     * Resets alpha to 1, undoing the 0.45 set by setDisabledStyle.
     */
    @Override
    protected void updateBackground() {
        int resourceId = interactable
                ? R.drawable.pre_screen_open_departure_background
                : R.drawable.pre_screen_open_departure_background_disabled;

        rootView.setBackgroundResource(resourceId);
        setAlpha(1.0F);
    }

    @Override
    public void onStateChanged() {

    }

    public void setDisabledStyle() {
        rootView.setBackgroundResource(R.drawable.track_item_disabled);
        setAlpha(0.45F);
    }

    /**
     * NONE leaves the current icon untouched. Stops get a tinted icon with no padding, and any
     * other type except departure gets the arrival icon.
     */
    protected void updateIcon() {
        if (addressType == AddressType.NONE) {
            return;
        }

        int iconPadding = (int) getResources().getDimension(R.dimen.micro_margin);
        Drawable icon = null;

        if (addressType == AddressType.DEPARTURE) {
            icon = BitmapUtils.getDrawable(R.drawable.ic_departure);
            iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        } else if (addressType != AddressType.STOP) {
            icon = BitmapUtils.getDrawable(R.drawable.ic_arrival);
            iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        } else {
            icon = BitmapUtils.getTintedDrawable(R.drawable.ic_stop, R.color.no_msg_text_color);
            iconView.setPadding(0, 0, 0, 0);
        }

        if (icon != null) {
            iconView.setImageDrawable(icon);
        }
    }

    /**
     * Returns what is displayed, which may be a placeholder string rather than an address title.
     */
    @Override
    public String getAddressTitle() {
        return addressNameView.getText().toString().trim();
    }

    public ImageView getDraggableView() {
        return dragIconView;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    public enum DisplayMode {
        PRE_SCREEN,
        COMBO_ADDR,
        TRACK_LIST
    }
}
