/*
 * Abstract base for a main-menu view that shows one order address: departure, stop or arrival. It
 * holds the address in up to three forms, a displayed address, a suggested address and an address
 * from before the order was created, along with focus, edit and interactable flags. Subclasses
 * render this state through refresh, updateBackground and getAddressTitle. The setters only store
 * values; nothing is redrawn until updateView or updateContent calls refresh, and only updateView
 * also redraws the background. The work mode decides where isDeliveryMode looks for the crew type.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.tracking.CrewTypesCache;

import app.map.model.DisplayingAddress;

import app.order.OrderProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import base.BaseView;

public abstract class AddressPresentationView extends BaseView {
    protected AddressType addressType = AddressType.NONE;
    protected DisplayingAddress displayingAddress;
    protected SuggestedAddress suggestedAddress;
    protected AddressBeforeCreating beforeCreating;
    /**
     * Holds this view's own focus setting; the setFocusable override writes only here and does not
     * call the platform method.
     */
    protected boolean focusable = true;
    protected boolean interactable;
    /** True while the address is being typed; its background shows it */
    protected boolean isEdited;
    /** The field takes the focus (and keyboard) on its next refresh */
    protected boolean needsFocus;
    protected MenuComboAddressesView.WorkMode workMode = MenuComboAddressesView.WorkMode.USUAL;
    /**
     * Inserted into the stop label text by getStopTypeString.
     */
    protected int stopIndex;
    protected TextView labelView;
    protected ImageView iconView;
    protected TextView subtitleView;
    protected View rootView;

    public AddressPresentationView(Context context) {
        super(context);
    }

    public AddressPresentationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateContent() {
        refresh();
    }

    /** Shows the address, label and icon held now */
    public abstract void refresh();

    protected abstract void updateBackground();

    /** Called when the interactable state changes, after it is stored */
    public void onStateChanged() {
    }

    protected void applyInteractableState() {
        // The background is updated before the subclass hook runs, so the hook sees the new
        // background.
        updateBackground();
        onStateChanged();
    }

    /** The field asks for the focus on its next refresh when it is focusable */
    public void updateFocusable() {
        needsFocus = focusable;
    }

    public void updateView() {
        refresh();
        updateBackground();
    }

    /** Drops the address shown and shows the empty field */
    public void resetView() {
        clearAddressData();
        updateView();
    }

    /** Drops the address, so the next updateView shows an empty input */
    public void resetInput() {
        clearAddressData();
        // Unlike finishInput, this does not redraw the background.
        isEdited = true;
        needsFocus = true;
    }

    public void finishInput() {
        isEdited = false;
        needsFocus = false;
        updateBackground();
    }

    /** The address the user picked from the list, as a suggestion to submit */
    public static SuggestedAddress toSuggestedAddress(DisplayingAddress address) {
        SuggestedAddress suggested = new SuggestedAddress(address.getTitle());
        suggested.setSubtitle(address.getSubtitle());
        if (address.getAddressType() != null) {
            // Types are matched by ordinal, so both AddressType enums must list their constants in
            // the same order; an ordinal past the end of SuggestedAddress's enum throws
            // ArrayIndexOutOfBoundsException.
            suggested.setAddressType(SuggestedAddress.AddressType.values()[address.getAddressType().ordinal()]);
        }
        suggested.setEntranceNumber(address.getEntranceNumber());
        suggested.setFavorite(address.isFavorite());
        suggested.setName(address.getName());
        suggested.setLatitude(address.getLatitude());
        suggested.setLongitude(address.getLongitude());
        suggested.setCleanCity(address.getCleanCity());
        suggested.setCleanPoi(address.isCleanPoi());
        return suggested;
    }

    public void toggleAddressType() {
        // Only departure and arrival swap; STOP and NONE stay as they are.
        if (addressType == AddressType.DEPARTURE)
            addressType = AddressType.ARRIVAL;
        else if (addressType == AddressType.ARRIVAL)
            addressType = AddressType.DEPARTURE;
    }

    protected boolean isDeliveryMode() {
        // When editing an order that has a crew group id, delivery is decided by that crew type,
        // and an unknown type gives false; a missing order or a missing id, which maps to -1,
        // falls back to the type selected in the cache.
        if (workMode == MenuComboAddressesView.WorkMode.ORDER_EDIT) {
            UpdatedOrder updatedOrder = OrderProvider.getInstance().getUpdatedOrder();
            if (updatedOrder != null) {
                int crewGroupId = updatedOrder.getCrewGroupId() != null ? updatedOrder.getCrewGroupId() : -1;
                if (crewGroupId != -1) {
                    CrewType crewType = CrewTypesCache.getInstance().findCrewType(crewGroupId);
                    return crewType != null && crewType.isDeliveryType();
                }
            }
        }
        return CrewTypesCache.getInstance().isDeliverySelected();
    }

    public void clearAddressData()
    {
        displayingAddress = null;
        beforeCreating = null;
        suggestedAddress = null;
    }

    protected String getStopTypeString() {
        // The stop_address_label resource is a format string that takes the stop index as its
        // argument.
        return String.format(getResources().getString(R.string.stop_address_label), stopIndex);
    }

    public void setStopIndex(int index) {
        stopIndex = index;
    }

    public abstract String getAddressTitle();

    public void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    @Override
    public void setFocusable(boolean value) {
        focusable = value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setWorkMode(MenuComboAddressesView.WorkMode value) {
        workMode = value;
    }

    public void setInteractable(boolean value) {
        // The new state is stored before the background and the hook run, so both see it.
        interactable = value;
        applyInteractableState();
    }

    public void setAddress(DisplayingAddress address) {
        this.displayingAddress = address;
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    public void setInitialAddress(AddressBeforeCreating value) {
        beforeCreating = value;
    }

    public void setSelectedAddress(SuggestedAddress value) {
        suggestedAddress = value;
    }

    @Keep
    public enum AddressType {
        DEPARTURE,
        STOP,
        ARRIVAL,
        NONE
    }
}
