/*
 * Shows a list of files as title rows, each with an icon, and reports taps to a
 * SelectedFileListener by row position. Each entry is a pair: the first value is the title shown,
 * and the second is the path checked against the selected and favorite lists. The title colour and
 * icon opacity come from those lists. Click handlers are attached only when a listener is set.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class SelectedFileAdapter extends BaseRecyclerAdapter {
    /**
     * Starts empty, and setFiles replaces null with an empty list, so this field is never null.
     */
    private List<Pair<String, String>> files = new ArrayList<>();
    private SelectedFileListener listener;
    private List<String> favoriteFiles = new ArrayList<>();
    /**
     * Unlike the other lists this may be null; null and empty both mean nothing is selected.
     */
    private List<String> selectedFiles;

    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SelectedFileViewHolder) holder, position);
    }

    public void bindItem(SelectedFileViewHolder holder, int position) {
        holder.bind(files.get(position), position);
    }

    @Override
    public SelectedFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_file, parent, false);
        return new SelectedFileViewHolder(view);
    }

    public void setFiles(List<Pair<String, String>> files) {
        this.files = (files == null) ? new ArrayList<>() : files;
    }

    public void setListener(SelectedFileListener listener) {
        this.listener = listener;
    }

    public void setFavoriteFiles(List<String> favoriteFiles) {
        this.favoriteFiles = (favoriteFiles == null) ? new ArrayList<>() : favoriteFiles;
    }

    public void setSelectedFiles(List<String> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    class SelectedFileViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView removeIcon;

        public SelectedFileViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.order_statistics_remove_photo_title);
            removeIcon = itemView.findViewById(R.id.order_statistics_remove_photo_img);
        }

        /**
         * Uses the link colour when nothing is selected, or when the path is selected or a
         * favorite. Only a path outside a non-empty selection and not among the favorites gets
         * favorite_heart_color. For example, with selection [a] and favorites [b], paths a and b
         * get the link colour and c gets the other one.
         */
        private int getTitleColor(String path) {
            boolean notSelected = selectedFiles == null || selectedFiles.isEmpty();
            boolean hasSelected = selectedFiles != null && !selectedFiles.isEmpty();
            boolean isSelected = hasSelected && selectedFiles.contains(path);
            boolean isFavorite = favoriteFiles.contains(path);
            return androidx.core.content.ContextCompat.getColor(TaxophoneApplication.instance(), notSelected || isSelected || isFavorite ? R.color.add_photo_link_color : R.color.favorite_heart_color);
        }

        private boolean isSelectedFile(String path) {
            return selectedFiles != null && !selectedFiles.isEmpty() && selectedFiles.contains(path);
        }

        /**
         * Tapping the title reports onFileRemoved with the row's position.
         */
        private void onTitleClick(int position, View v) {
            listener.onFileRemoved(position);
        }

        /**
         * Taps on the icon report onFileAdded only for rows that are not already selected; a
         * selected row's icon, dimmed to 25%, does nothing.
         */
        private void onRemoveClick(boolean isSelected, int position, View v) {
            if (!isSelected) {
                listener.onFileAdded(position);
            }
        }

        void bind(Pair<String, String> trip, int position) {
            // Rows with an empty title are shown blank, with no click handlers.
            if (trip == null || trip.first.isEmpty()) {
                titleView.setText(null);
                titleView.setOnClickListener(null);
                removeIcon.setOnClickListener(null);
                return;
            }

            titleView.setText(trip.first);
            titleView.setTextColor(getTitleColor(trip.second));
            removeIcon.setImageDrawable(BitmapUtils.getTintedStateDrawable(R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken));

            if (listener != null) {
                titleView.setOnClickListener(v -> onTitleClick(position, v));

                // Selection is captured at bind time, so the icon click uses the state from when
                // the row was drawn until it is rebound.
                boolean isSelected = isSelectedFile(trip.second);
                removeIcon.setAlpha((isSelected ? 0.25f : 1));
                removeIcon.setOnClickListener(v -> onRemoveClick(isSelected, position, v));
            }
        }
    }

    public interface SelectedFileListener {
        void onFileAdded(int position);
        void onFileRemoved(int position);
    }
}
