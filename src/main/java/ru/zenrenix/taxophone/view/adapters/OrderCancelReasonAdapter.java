/*
 * Shows a list of order-cancellation reasons as radio-style rows in a RecyclerView. The caller
 * supplies the list through setReasons. Each bound row reads its reason's selected flag and sets
 * the title, a radio icon and a font weight from it. It then passes its root view and position to
 * the base adapter's bindItemView.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class OrderCancelReasonAdapter extends BaseRecyclerAdapter {

    private Context context = TaxophoneApplication.instance();
    private List<OrderCancelReason> reasons;

    /**
     * Selected rows use regular-weight "sans-serif" and the others the lighter "sans-serif-light",
     * so the chosen reason stands out by weight.
     */
    private Typeface getTypeface(boolean selected) {
        return Typeface.create(selected ? "sans-serif" : "sans-serif-light", Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        // A list that has not been set yet counts as empty, so the RecyclerView shows no rows
        // instead of failing.
        return reasons != null ? reasons.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((OrderCancelReasonViewHolder) holder, position);
    }

    public void bindItem(OrderCancelReasonViewHolder holder, int position) {
        holder.bind(reasons.get(position), position);
    }

    @Override
    public OrderCancelReasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        return new OrderCancelReasonViewHolder(view);
    }

    /**
     * Only swaps the reference; no change notification is sent here, so rows already on screen
     * keep their old content until the adapter is notified.
     */
    public void setReasons(List<OrderCancelReason> reasons) {
        this.reasons = reasons;
    }

    class OrderCancelReasonViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup rootView;
        private final TextView titleView;
        private final ImageView iconView;

        OrderCancelReasonViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.item_requirements_view);
            titleView = itemView.findViewById(R.id.item_requirements_title);
            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        void bind(OrderCancelReason reason, int position) {
            boolean isSelected = reason.isSelected();

            titleView.setText(reason.getName());
            // Both branches set the icon and the typeface because holders are recycled; leaving
            // one out would carry the previous row's look into this one.
            if (isSelected) {
                iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
                titleView.setTypeface(getTypeface(true));
            } else {
                iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                titleView.setTypeface(getTypeface(false));
            }

            bindItemView(rootView, position);
        }
    }
}
