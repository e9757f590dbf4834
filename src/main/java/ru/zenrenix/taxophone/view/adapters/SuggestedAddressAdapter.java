/*
 * Lists suggested addresses as AddressView rows built in code, fading each row in the first time
 * its position is shown after a new list arrives. setAddresses replaces the list, resets the fade
 * threshold and rebinds everything. Binding fills the view and then starts the fade, and detaching
 * a row clears its animation and restores full opacity.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.map.model.AddressKind;
import app.map.model.DisplayingAddress;
import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.AddressView;

public class SuggestedAddressAdapter extends BaseRecyclerAdapter {

    /**
     * Highest position faded in so far; -1 means none. After setAddresses every position fades
     * again, while scrolling back up shows rows without a fade.
     */
    private int lastAnimatedPosition = -1;
    private ArrayList<DisplayingAddress> addresses = new ArrayList<>();

    private void animateItem(View viewToAnimate, int position) {
        // For example, with rows 0 to 4 already faded, binding position 3 does nothing, and
        // binding position 5 fades it in and raises the threshold to 5.
        if (position > lastAnimatedPosition) {
            viewToAnimate.setAlpha(0.0f);
            viewToAnimate.animate()
                    .alpha(1.0f)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(350)
                    .start();
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return addresses != null ? addresses.size() : 0;
    }

    /**
     * Returns the adapter's own list, so edits to it change what the adapter shows without any
     * notify call.
     */
    public ArrayList<DisplayingAddress> getAddresses() {
        return addresses;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAddress((SuggestedAddressViewHolder) holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Detach is routed through releaseViewHolder so that a row leaving in the middle of a fade
        // is back at full opacity before it is reused.
        releaseViewHolder((SuggestedAddressViewHolder) holder);
    }

    public void bindAddress(SuggestedAddressViewHolder holder, int position) {
        DisplayingAddress address = addresses.get(position);

        holder.bind(address, position);
        animateItem(holder.itemView, position);
    }

    @Override
    public SuggestedAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are AddressView instances created directly rather than inflated; they fill the
        // parent's width and wrap their height.
        AddressView addressView = new AddressView(parent.getContext());
        addressView.setDisplayType(AddressView.DisplayType.LIST);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addressView.setLayoutParams(lp);
        return new SuggestedAddressViewHolder(addressView);
    }

    public void releaseViewHolder(SuggestedAddressViewHolder holder) {
        holder.reset();
        super.onViewDetachedFromWindow(holder);
    }

    public void setAddresses(ArrayList<DisplayingAddress> addresses) {
        this.addresses = addresses;
        // Resetting to -1 makes the rows of the new list fade in again from the top.
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public class SuggestedAddressViewHolder extends RecyclerView.ViewHolder {
        private final AddressView addressView;

        public SuggestedAddressViewHolder(View view) {
            super(view);

            // The cast relies on onCreateViewHolder always passing an AddressView.
            this.addressView = (AddressView) view;
        }

        public void bind(DisplayingAddress displayingAddress, int position) {
            addressView.setSuggestedDisplayingAddress(displayingAddress);
            addressView.setDisplayingType(AddressKind.SUGGESTED);
            // Posted so the texts are filled in once the row is attached.
            addressView.post(addressView::refresh);

            bindItemView(addressView, position);
        }

        void reset() {
            addressView.clearAnimation();
            itemView.setAlpha(1.0f);
        }
    }
}
