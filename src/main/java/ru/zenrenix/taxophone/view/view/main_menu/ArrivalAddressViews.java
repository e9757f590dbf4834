/*
 * Shows the arrival address row of the main menu and handles its edit, entrance, delete and
 * add-stop actions. updateContent rebuilds the row from the uncreated order held by OrderProvider,
 * but only while the view is attached, and onAttachedToWindow repeats the rebuild. Each row is an
 * AddressView whose click handlers capture its index and whether stops existed when the row was
 * built. With stops, every action sends the user to stop editing; without them, the actions change
 * the order here by adding a destination or by deleting one after a CardDeleteDialog is confirmed.
 * The index of the address being edited is shared through OrderProvider's current rating.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import analytics.AnalyticsManager;

import app.map.model.AddressKind;

import app.order.OrderProvider;

import app.transport.special.JaldaToService;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import dialogs.CardDeleteDialog;

import base.BaseView;

public class ArrivalAddressViews extends BaseView implements CardDeleteDialog.CardDeleteDialogListener {

    private LinearLayout addressesLayout;
    /**
     * Set when a stop is added and cleared by the next addArrivalView, which then tells the
     * listener once.
     */
    private boolean stopAddPending;
    private ArrivalAddressListener listener;

    public interface ArrivalAddressListener {
        void onArrivalEditRequested();
        void onStopsEditRequested();
        void onAddressRemoved();
        void onStopAdded();
    }

    public ArrivalAddressViews(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout();
    }

    private void inflateLayout() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_arrival_address_views, this, true);
        addressesLayout = rootView.findViewById(R.id.arrival_addresses_layout);
    }

    /** A refresh that came while the menu had this view out of its window is made up once it is back. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the row from the current order each time the view is attached.
        updateContent();
    }

    @Override
    public void updateContent() {
        if (isAttachedToWindow())
            rebuildArrivalViews();
    }

    private void rebuildArrivalViews() {
        addressesLayout.removeAllViews();

        // Undoes whatever an earlier animation left behind before the views are rebuilt.
        resetLayoutAnimation();

        // With 3 destinations the loop below runs once with index 2; with 0 it still runs once,
        // with index -1.
        int arrivalsCount = OrderProvider.getInstance().getUncreatedOrder().getDestinationAddressesCount();

        // While destinations are enabled in JaldaToService, the layout is hidden and no rows are
        // built.
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            addressesLayout.setVisibility(GONE);
        } else {
            addressesLayout.setVisibility(VISIBLE);

            // Only the last destination address is shown
            for (int i = arrivalsCount - 1; i < arrivalsCount; i++) {
                addArrivalView(i);
            }
        }
    }

    private void addArrivalView(int rating) {
        AddressView newAddressView = new AddressView(getContext());
        newAddressView.setDisplayingType(AddressKind.ARRIVAL);
        newAddressView.setArrivalIndex(rating);

        // Read once per built view, so the handlers act on the value from the last rebuild.
        boolean areStopsActive = OrderProvider.getInstance().getUncreatedOrder().isStopsExists();
        newAddressView.setOnAddressClickListener(v -> onAddressClicked(rating, areStopsActive, v));
        newAddressView.setOnEntranceClickListener(v -> onEntranceClicked(areStopsActive, v));
        newAddressView.setDeleteAddressClickListener(v -> onDeleteClicked(areStopsActive, rating, v));
        newAddressView.setOnAddAddressClickListener(v -> onAddStopClicked(areStopsActive, v));

        addressesLayout.addView(newAddressView);

        // In onAddStopClicked this direct add is what raises onStopAdded, before updateContent
        // rebuilds the rows.
        notifyAboutAddedStop();
    }

    private void notifyAboutAddedStop() {
        if (stopAddPending) {
            stopAddPending = false;

            listener.onStopAdded();
        }
    }

    private void onAddressClicked(int clickNumber, boolean areStopsActive, View v) {
        // The rating is set before the listener is told, so the edit screen can read which address
        // was picked.
        OrderProvider.getInstance().setCurrentRating(clickNumber);

        if (listener != null) {
            if (areStopsActive) {
                listener.onStopsEditRequested();
            } else {
                listener.onArrivalEditRequested();
                AnalyticsManager.getInstance().trackCustomEvent("on_arrival_edit", new Bundle());
            }
        }
    }

    private void onEntranceClicked(boolean stopsExist, View v) {
        if (listener != null && stopsExist) {
            listener.onStopsEditRequested();
        }
    }

    private void onDeleteClicked(boolean stopsExist, int cardToDelete, View v) {
        if (stopsExist) {
            listener.onStopsEditRequested();
        } else {
            CardDeleteDialog cardDeleteDialog = new CardDeleteDialog();
            cardDeleteDialog.setListener(this);
            // The destination index travels as the dialog's card id and comes back in
            // onCardDeleteConfirmed.
            cardDeleteDialog.setCardId(cardToDelete);
            // The context must be a FragmentActivity, or this cast throws.
            cardDeleteDialog.showWithTag(((FragmentActivity)getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
        }
    }

    private void onAddStopClicked(boolean stopsExist, View v) {
        if (stopsExist) {
            listener.onStopsEditRequested();
            AnalyticsManager.getInstance().trackCustomEvent("on_stops_edit", new Bundle());
        } else {
            // Without stops, a new empty destination is appended and selected: with 1 destination
            // the count becomes 2 and the rating becomes 1.
            stopAddPending = true;

            // Hides the add button that was clicked so it can't be pressed again before the
            // rebuild.
            v.setVisibility(GONE);
            OrderProvider.getInstance().getUncreatedOrder().addDestinationAddress(null);
            int lastOrderAddressIndex = OrderProvider.getInstance().getUncreatedOrder().getDestinationAddressesCount();
            OrderProvider.getInstance().setCurrentRating(lastOrderAddressIndex - 1);
            addArrivalView(lastOrderAddressIndex - 1);

            updateContent();
            AnalyticsManager.getInstance().trackCustomEvent("on_stop_add", new Bundle());
        }
    }

    private void resetLayoutAnimation() {
        // Restores wrap-content height, visibility and full alpha on this view and on the inner
        // layout.
        ViewAnimUtils.setHeightWrapContent(this);
        ViewAnimUtils.setHeightWrapContent(addressesLayout);

        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        if (getAlpha() != 1f) {
            setAlpha(1f);
        }

        if (addressesLayout.getVisibility() != VISIBLE) {
            addressesLayout.setVisibility(VISIBLE);
        }

        if (addressesLayout.getAlpha() != 1f) {
            addressesLayout.setAlpha(1f);
        }
    }

    public void clearSelection() {
        // -1 means no address is selected; each row then refreshes to show that.
        OrderProvider.getInstance().setCurrentRating(-1);

        for (int i = 0; i < addressesLayout.getChildCount(); i++) {
            AddressView addressView = (AddressView)addressesLayout.getChildAt(i);
            addressView.updateContent();
        }
    }

    @Override
    public void onCardDeleteConfirmed(int cardToDelete) {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();

        uncreatedOrder.removeDestinationAddressAtIndex(cardToDelete);

        // The last index is taken from all the order's addresses, not only destinations: with 3
        // addresses left after removal, deleting index 2 selects 1, and deleting index 0 selects
        // 0, which now holds the next address.
        int lastArrivalAddressIndex = uncreatedOrder.getAddresses().size() - 1;
        if (cardToDelete >= lastArrivalAddressIndex) {
            OrderProvider.getInstance().setCurrentRating(lastArrivalAddressIndex - 1);
        } else {
            OrderProvider.getInstance().setCurrentRating(cardToDelete);
        }

        if (listener != null) listener.onAddressRemoved();

        updateContent();
        AnalyticsManager.getInstance().trackAddressSelected();
    }

    public void setListener(ArrivalAddressListener listener) {
        this.listener = listener;
    }

    public void setLoadingIndicator(boolean show)
    {
        int selected = OrderProvider.getInstance().getCurrentRating();
        // Only the last destination is shown, so the selection is offset by the first shown index.
        // getChildAt returns null when it is out of range, and the null check covers that.
        if (selected >= 0) {
            // With 3 destinations and rating 2 this picks child 0; rating 1 gives index -1 and no
            // view.
            int firstShown = OrderProvider.getInstance().getUncreatedOrder().getDestinationAddressesCount() - 1;
            AddressView view = (AddressView) addressesLayout.getChildAt(selected - firstShown);
            if (view != null)
                view.setLoadingIndicator(show);
        }

    }
}
