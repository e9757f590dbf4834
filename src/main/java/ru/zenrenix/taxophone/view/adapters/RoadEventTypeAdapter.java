/*
 * Shows road event types as icon-and-title rows in a RecyclerView. The highlighted type is the one
 * whose id matches the type id of the request currently held by RoadEventsManager. Every other
 * row, and every row when there is no request, is drawn at 30% opacity.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.crew.RoadEventsManager;

import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

public class RoadEventTypeAdapter extends BaseRecyclerAdapter {

    private List<RoadEventType> roadEventTypes;

    @Override
    public int getItemCount() {
        return roadEventTypes != null ? roadEventTypes.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RoadEventTypeViewHolder) holder, position);
    }

    public void bindItem(RoadEventTypeViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public RoadEventTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_road_events_types, parent, false);

        return new RoadEventTypeViewHolder(view);
    }

    public void setRoadEventTypes(List<RoadEventType> roadEventTypes) {
        this.roadEventTypes = roadEventTypes;
    }

    public class RoadEventTypeViewHolder extends RecyclerView.ViewHolder {

        public RoadEventTypeViewHolder(@NonNull View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_view);
            eventIcon = itemView.findViewById(R.id.event_icon);
            eventTitle = itemView.findViewById(R.id.event_title);
        }

        private View rootView;
        private ImageView eventIcon;
        private TextView eventTitle;

        /**
         * Puts each word on its own line by splitting on single whitespace characters and joining
         * with newlines, so "Road works" becomes "Road\nworks"; two spaces in a row give an empty
         * line between the words. Null or empty titles are returned unchanged.
         */
        private String formatTitle(String title) {
            if (!TextUtils.isEmpty(title)) {
                String[] words = title.split("\\s");
                title = TextUtils.join("\n", words);
            }

            return title;
        }

        void bind(int position) {
            // Positions outside the list leave the row as it was last bound, without throwing.
            if (position < 0 || position >= roadEventTypes.size()) {
                return;
            }

            RoadEventCreateRequest request = RoadEventsManager.getInstance().getRequest();
            RoadEventType eventType = roadEventTypes.get(position);

            // A null entry is skipped the same way, before any view is touched.
            if (eventType == null) {
                return;
            }

            eventIcon.setImageResource(eventType.getIconResource());

            eventTitle.setText(formatTitle(eventType.getName()));

            bindItemView(rootView, position);

            // The request is read on each bind, so after it changes the rows show the new choice
            // only once they are rebound.
            boolean enabled = (request != null && request.getTypeId() == eventType.getId());

            eventIcon.setAlpha(enabled ? 1f : 0.30f);
            eventTitle.setAlpha(enabled ? 1f : 0.30f);
        }
    }
}
