/*
 * Lists the stops of a route. The first row gets a start flag, the last an end flag and every row
 * between a plain stop icon, each with its own layout. The view type comes from the row's position
 * and is turned back into a StopPosition when a holder is made; the holder then picks its icon
 * from that type. setStops replaces the rows in the adapter's own list.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class StopAdapter extends BaseRecyclerAdapter {

    /**
     * Owned list that is never replaced; setStops copies into it.
     */
    private final List stops;

    public StopAdapter() {
        this.stops = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return this.stops.size();
    }

    /**
     * The position 0 check comes first, so a single stop is START; two stops give START and END.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return StopPosition.START.ordinal();
        } else if (position == this.stops.size() - 1) {
            return StopPosition.END.ordinal();
        } else {
            return StopPosition.MID.ordinal();
        }
    }

    public void bindHolder(StopViewHolder holder, int position) {
        Stop stop = (Stop) this.stops.get(position);
        holder.bind(stop, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((StopViewHolder) holder, position);
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StopPosition stopPosition = StopPosition.fromIndex(viewType);
        View stopListItem = null;
        switch (stopPosition) {
            case START:
                stopListItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_stop_first, parent, false);
                break;
            case END:
                stopListItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_stop_last, parent, false);
                break;
            case MID:
                stopListItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_stop_mid, parent, false);
                break;
        }
        return new StopViewHolder(stopListItem);
    }

    /**
     * Clears the list, then copies the new stops in; a null argument makes addAll throw after the
     * old rows are already cleared. Nothing here notifies the RecyclerView.
     */
    public void setStops(List stops) {
        this.stops.clear();
        this.stops.addAll(stops);
    }

    private enum StopPosition {
        START, MID, END;

        /**
         * Reverses ordinal(): 0 is START, 2 is END, and 1 or any other index falls to MID.
         */
        private static StopPosition fromIndex(int index) {
            if (index == 0) {
                return START;
            } else if (index == 2) {
                return END;
            } else {
                return MID;
            }
        }
    }

    class StopViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final ImageView iconView;
        private final TextView nameView;
        private final ImageView detailView;

        public StopViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView.findViewById(R.id.stop_root);
            this.iconView = itemView.findViewById(R.id.stop_icon);
            this.nameView = itemView.findViewById(R.id.stop_name);
            this.detailView = itemView.findViewById(R.id.stop_detail);
        }

        /**
         * Chooses the icon from the holder's own view type. Start and end rows show a flag with no
         * background, and middle rows show the stop icon on a background drawable. A null stop
         * leaves the views untouched.
         */
        void bind(Stop stop, int position) {
            if (stop != null) {
                int viewType = getItemViewType();
                if (viewType == StopPosition.START.ordinal()) {
                    this.iconView.setImageDrawable(
                            BitmapUtils.getDrawable(R.drawable.ic_start_icon_flag));
                    this.iconView.setBackground(null);
                } else if (viewType == StopPosition.END.ordinal()) {
                    this.iconView.setImageDrawable(
                            BitmapUtils.getDrawable(R.drawable.ic_end_icon_flag));
                    this.iconView.setBackground(null);
                } else {
                    this.iconView.setImageResource(R.drawable.stop_icon);
                    this.iconView.setBackgroundResource(R.drawable.auth_view_user_icon_back);
                }

                this.detailView.setImageDrawable(
                        BitmapUtils.getDrawable(R.drawable.ic_arrow_back));
                this.nameView.setText(stop.getName());

                // Hands the root view and the stop id, narrowed to int, to the base adapter's
                // bindItemView.
                bindItemView(this.rootView, (int) stop.getId());
            }
        }
    }
}
