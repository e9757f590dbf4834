/*
 * Lists special-transport items in a RecyclerView, each row showing a crew type's name, icon,
 * availability status, a work time range and a remove button. The JaldaToService cars bundle
 * decides at bind time whether the time row and remove button are interactive, and only in manual
 * select mode do clicks reach the TransportItemListener as onItemSelected or onItemRemoved. Times
 * are shifted into the uncreated order's departure timezone before formatting. Icons load through
 * Glide with an ImageKey signature and no disk cache, and setItems copies items in and redraws the
 * whole list.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.format.DateUtils2;
import app.order.OrderProvider;
import app.transport.special.JaldaToService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import recycler.BaseRecyclerAdapter;
import ordertime.TimeProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class TransportAdapter extends BaseRecyclerAdapter {
    /**
     * Two-line pattern built once when the class loads: the start label plus %1$s, a newline, then
     * the finish label plus %2$s. Formatting with start "A" and end "B" gives the start label and
     * A on the first line and the finish label and B on the second. Reading resources here needs
     * the application instance to exist before the class is first used.
     */
    private static final String timeRangeFormat;

    static {
        Context context = TaxophoneApplication.instance();
        timeRangeFormat = context.getString(R.string.sp_trans_time_group_start_time) + " %1$s" + "\n"
                + context.getString(R.string.sp_trans_time_group_finish_time) + " %2$s";
    }

    /**
     * Rows the adapter owns; setItems replaces their contents, so the caller's list can change
     * later without affecting the adapter.
     */
    private final List<TransportItem> items = new ArrayList<>();
    private TransportItemListener listener;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TransportViewHolder) holder, position);
    }

    public void bindViewHolder(final TransportViewHolder holder, int position) {
        holder.bindItem(position);
    }
    
    @Override
    public TransportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_spec_transport, parent, false);
        return new TransportViewHolder(view);
    }

    /**
     * Hides the loading spinner whether the image arrives or fails; returning false lets Glide
     * carry on with its usual handling of the target.
     */
    private RequestListener createImageListener(final ProgressBar progressBar) {
        return new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };
    }
    
    public void setItems(List<TransportItem> items) {
        // Null and empty input both leave an empty list, and any other input replaces the old rows
        // entirely; the full-data notification follows in every case.
        if (items != null && !items.isEmpty()) {
            this.items.clear();
            this.items.addAll(items);
        }
        else {
            this.items.clear();
        }
        notifyDataSetChanged();
    }
    
    public void setListener(TransportItemListener listener) {
        this.listener = listener;
    }

    public interface TransportItemListener {
        void onItemSelected(TransportItem item);

        void onItemRemoved(TransportItem item);
    }

    public class TransportViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progressBar;
        private final ImageView techIcon;
        private final TextView techName;
        private final View divider, timeStatusClickable;

        private final TextView techStatus;
        private final ImageView techStatusIcon;
        private final TextView timeStatus;
        private final ImageView setTimeIcon;

        private final ImageButton removeButton;

        TransportViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.tech_icon_load_wait_bar);
            techIcon = itemView.findViewById(R.id.tech_icon);
            techName = itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);

            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            techStatusIcon = itemView.findViewById(R.id.tech_status_icon);
            techStatus = itemView.findViewById(R.id.tech_status);
            timeStatus = itemView.findViewById(R.id.time_status);
            removeButton = itemView.findViewById(R.id.remove_tech);
            setTimeIcon = itemView.findViewById(R.id.set_time_icon);
        }

        /**
         * Fills the row only when both the item and its crew type are non-null; otherwise the
         * recycled view keeps what it showed before. Order matters: showSetTimeIcon runs after
         * bindTime and replaces the arrow drawable that bindTime sets.
         */
        void bindItem(int position) {
            TransportItem item = items.get(position);

            if (item != null) {
                Context context = TaxophoneApplication.instance();

                CrewType crew = item.crewType;

                if (crew != null) {
                    bindName(crew);
                    bindIcon(context, crew);
                    bindStatus(item);
                    bindTime(item);
                    bindRemoveButton(position);
                    updateDivider(position);
                    showSetTimeIcon();
                    bindClickHandler(item, context);
                }
            }
        }

        private void showSetTimeIcon() {
            final int accentColor = R.color.accent;
            final int itemId = R.drawable.ic_options_more;
            setTimeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(itemId, accentColor));
        }

        private void bindClickHandler(final TransportItem item, final Context context) {
            // The bundle is read once per bind and captured by the listener, so the manual-select
            // flag is checked at click time on the bundle that existed when the row was bound.
            final CarsForOrderBundle bundle = JaldaToService.getInstance().getCarsForBundle();

            timeStatusClickable.setOnClickListener((v) -> onItemClicked(bundle, context, item, v));
        }

        private void onItemClicked(CarsForOrderBundle bundle, Context context, TransportItem item, View v) {
            if (bundle != null && bundle.isCanUseManualSelectMode()) {
                highlightTime(context);
                if (listener != null)
                    listener.onItemSelected(item);
            }
        }

        private void bindRemoveButton(final int position) {
            CarsForOrderBundle bundle = JaldaToService.getInstance().getCarsForBundle();
            // The remove button shows only when a bundle exists and allows manual selection;
            // otherwise it is GONE and takes no space.
            int visibility = bundle != null && bundle.isCanUseManualSelectMode() ? View.VISIBLE : View.GONE;
            removeButton.setVisibility(visibility);
            removeButton.setOnClickListener((v) -> onRemoveClicked(bundle, position, v));
        }

        private void onRemoveClicked(CarsForOrderBundle bundle, int position, View v) {
            // Needs both a listener and a bundle, then looks the item up by the position captured
            // when the row was bound.
            if (listener != null && bundle != null) {
                if (bundle.isCanUseManualSelectMode()) {
                    TransportItem item = items.get(position);
                    listener.onItemRemoved(item);
                }
            }
        }

        private void bindTime(final TransportItem item) {
            CarsForOrderBundle bundle = JaldaToService.getInstance().getCarsForBundle();

            // A missing bundle is treated like manual mode, so the time row stays visible; only a
            // bundle that forbids manual selection hides it and clears the text.
            if (bundle == null || bundle.isCanUseManualSelectMode()) {
                setTimeIcon.setVisibility(View.VISIBLE);
                timeStatus.setVisibility(View.VISIBLE);

                setTimeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrow_default_v));
                Date startTime = item.startTime;

                if (startTime != null && item.finishTime != null) {
                    final String start = DateUtils2.formatDateTime(adjustToDepartureTimezone(startTime));
                    final String end = DateUtils2.formatDateTime(adjustToDepartureTimezone(item.finishTime));

                    timeStatus.setText(String.format(timeRangeFormat, start, end));
                    return;
                }

                // With neither end set, a hint is shown instead of a range. With only one end set,
                // the missing end is derived from the uncreated order's departure time and the
                // selected work type. If either of those, or the departure time itself, is
                // missing, the text is left unchanged.
                if (startTime == null && item.finishTime == null) {
                    timeStatus.setText(R.string.sp_trans_time_group_status_hint);

                } else {
                    UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
                    WorkType workType = JaldaToService.getInstance().getSelectedWorkType();

                    if (uncreatedOrder != null && workType != null) {
                        Date departureTime = uncreatedOrder.getDepartureTimeInDateFormat();
                        if (departureTime == null) {
                            return;
                        }
                        if (item.startTime != null) {
                            // Finish time is estimated as departure time plus the work type duration in hours
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(departureTime);
                            // Example: a departure at 10:00 with a work type duration of 3 gives
                            // 13:00, and Calendar rolls into the next day when needed.
                            calendar.add(Calendar.HOUR, workType.getDuration());
                            Date estimatedFinishTime = calendar.getTime();

                            final String start = DateUtils2.formatDateTime(adjustToDepartureTimezone(item.startTime));
                            final String end = DateUtils2.formatDateTime(adjustToDepartureTimezone(estimatedFinishTime));

                            timeStatus.setText(String.format(timeRangeFormat, start, end));
                            return;
                        }

                        if (item.finishTime == null)
                            return;

                        // Only the finish is known here, so the departure time is used as the
                        // start of the range.
                        final String start = DateUtils2.formatDateTime(adjustToDepartureTimezone(departureTime));
                        final String end = DateUtils2.formatDateTime(adjustToDepartureTimezone(item.finishTime));
                        timeStatus.setText(String.format(timeRangeFormat, start, end));
                    }
                }
            } else {
                setTimeIcon.setVisibility(View.GONE);
                timeStatus.setVisibility(View.GONE);
                timeStatus.setText(null);
            }
        }

        /**
         * Converts through TimeProvider using the uncreated order's departure timezone; without an
         * uncreated order the date is returned unchanged.
         */
        private Date adjustToDepartureTimezone(Date startTime) {
            UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                Calendar adjustedCalendar = TimeProvider.getInstance().toCalendar(startTime, uncreatedOrder.getDepartureTimezone());
                return adjustedCalendar.getTime();
            }
            return startTime;
        }

        private void setTimeColor(int color) {
            timeStatus.setTextColor(color);
        }

        private void highlightTime(Context context) {
            int highlightColor = ContextCompat.getColor(context, R.color.primary_text_color);
            int defaultColor = ContextCompat.getColor(context, R.color.secondary_text_color);
            timeStatus.setTextColor(highlightColor);
            // Brief click feedback: the time text switches to the primary color, then after 100 ms
            // drops to the secondary color, whatever color it had before.
            timeStatus.postDelayed(() -> setTimeColor(defaultColor), 100);
        }

        private void bindStatus(TransportItem item) {
            // Available items get the available icon tinted with the default button color, and
            // unavailable ones get the unavailable icon with a different tint.
            if (item.status) {
                techStatusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_tech_available, R.color.spec_tech_btn_default));
                techStatus.setText(R.string.special_transport_create_order_tech_available);
            } else {
                techStatusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_tech_unavailable, R.color.enabled_heart_color));
                techStatus.setText(R.string.special_transport_create_order_tech_unavailable);
            }
        }

        private void bindIcon(Context context, CrewType crew) {
            // Clearing first keeps a recycled row from briefly showing the previous item's icon.
            // With an image path, Glide loads it as a bitmap without disk caching and shows the
            // crew placeholder meanwhile. Without a path, the placeholder is set directly and the
            // spinner is hidden.
            techIcon.setImageDrawable(null);
            if (!TextUtils.isEmpty(crew.getImgPath())) {
                progressBar.setVisibility(View.VISIBLE);
                Glide
                        .with(context)
                        .asBitmap()
                        .signature(new ImageKey(crew))
                        .load(crew.getImgPath())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(CrewInfo.getImagePlaceholder(crew))
                        .listener(createImageListener(progressBar))
                        .into(techIcon);
            } else {
                progressBar.setVisibility(View.GONE);
                techIcon.setImageDrawable(CrewInfo.getImagePlaceholder(crew));
            }
        }

        private void bindName(CrewType crew) {
            // An empty name leaves the text from the row's previous binding in place.
            if (!TextUtils.isEmpty(crew.getName())) {
                techName.setText(crew.getName());
            }
        }

        private void updateDivider(int position) {
            if (items == null || items.size() <= 0) {
               return;
            }

            // Every row but the last shows its divider, and the last sets it INVISIBLE so its
            // layout space stays reserved; with three items, only position 2 hides it.
            if (position != items.size() - 1) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    // Image cache signature derived from the crew type image path
    static class ImageKey implements Key {
        /**
         * Hash of the image path, so requests for the same path share a signature; a missing path
         * gets the hash of a random UUID instead, so that key practically never matches another.
         */
        private final int keyHash;

        ImageKey(CrewType type) {
            keyHash = (type == null || TextUtils.isEmpty(type.getImgPath()))
                    ? UUID.randomUUID().toString().hashCode() : type.getImgPath().hashCode();
        }
        
        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Only the int's four bytes are written before the whole array goes to the digest, so
            // the disk cache key is derived from keyHash alone.
            ByteBuffer bb = ByteBuffer.allocate(32);
            bb.putInt(keyHash);
            messageDigest.update(bb.array());
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode both rest on keyHash only, since Glide compares signatures to
            // decide whether a cached resource matches the request.
            return obj instanceof ImageKey && keyHash == ((ImageKey) obj).keyHash;
        }

        @Override
        public int hashCode() {
            return keyHash;
        }
    }
}
