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
    protected DisplayingAddress address;
    protected SuggestedAddress selectedAddress;
    protected AddressBeforeCreating initialAddress;
    protected boolean focusable;
    protected boolean interactable;
    protected MenuComboAddressesView.WorkMode workMode = MenuComboAddressesView.WorkMode.USUAL;
    protected int stopIndex;
    protected TextView titleView;
    protected ImageView iconView;
    protected TextView subtitleView;
    protected View clickableView;

    public AddressPresentationView(Context context) {
        super(context);
    }

    public AddressPresentationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public abstract void updateContent();

    protected abstract void applyInteractableState();

    public abstract void updateFocusable();

    /**
     * Only DEPARTURE and ARRIVAL swap. STOP and NONE are left as they are.
     */
    public void toggleAddressType() {
        if (addressType == AddressType.DEPARTURE)
            addressType = AddressType.ARRIVAL;
        else if (addressType == AddressType.ARRIVAL)
            addressType = AddressType.DEPARTURE;
    }

    /**
     * When editing an order that has a crew group, the answer comes from that group's crew type.
     * An unknown type gives false. In every other case the current delivery selection is used.
     */
    protected boolean isDeliveryMode() {
        if (workMode == MenuComboAddressesView.WorkMode.ORDER_EDIT) {
            UpdatedOrder updatedOrder = OrderProvider.getInstance().getUpdatedOrder();
            if (updatedOrder != null) {
                // A missing crew group id is mapped to -1, which skips the lookup.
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
        address = null;
        initialAddress = null;
        selectedAddress = null;
    }

    protected String getStopTypeString() {
        // The stop index is put into the stop label resource as it is. Call setStopIndex first, or
        // the default 0 is shown.
        return String.format(getResources().getString(R.string.stop_address_label), stopIndex);
    }

    public void setStopIndex(int index) {
        stopIndex = index;
    }

    public abstract String getAddressTitle();

    public void setSubtitle(String text) {
        // subtitleView is only declared here, so a subclass must assign it before this is called.
        subtitleView.setText(text);
    }

    @Override
    public void setFocusable(boolean value) {
        // Only stores the flag and does not call the View implementation, so the view's own
        // focusability is unchanged.
        focusable = value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach resets the flag to true, overriding an earlier setFocusable(false).
        focusable = true;
    }

    public void setWorkMode(MenuComboAddressesView.WorkMode value) {
        workMode = value;
    }

    public void setInteractable(boolean value) {
        interactable = value;
        // The new state is applied at once through the subclass hook.
        applyInteractableState();
    }

    public void setAddress(DisplayingAddress address) {
        this.address = address;
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    public void setInitialAddress(AddressBeforeCreating value) {
        initialAddress = value;
    }

    public void setSelectedAddress(SuggestedAddress value) {
        selectedAddress = value;
    }

    @Keep
    public enum AddressType {
        DEPARTURE,
        STOP,
        ARRIVAL,
        NONE
    }
}
