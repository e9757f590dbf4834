/*
 * Shows companies as rows with a name of up to three lines and a logo loaded by Glide, and setting
 * items refreshes the whole list. Each bind picks a selected or unselected border from the item's
 * flag and shows a progress bar in place of the logo. It then starts a Glide load whose listener
 * hides the bar and reveals the logo whether the load succeeds or fails. Rows without an icon path
 * load the launcher icon instead.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;

public class VtmListAdapter extends BaseRecyclerAdapter {

    /**
     * The application context is used for Glide, so loads are tied to the app rather than an
     * activity and are not cancelled by an activity's lifecycle.
     */
    private final Context context = TaxophoneApplication.instance();
    /**
     * Icon size in whole pixels, read once from the dimension resource; images are decoded at this
     * square size.
     */
    private final int iconSize = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);

    private List<VtmInfo> vtms = new ArrayList<>();

    @Override
    public int getItemCount() {
        return vtms != null ? vtms.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        bindItem((VtmViewHolder) vh, position);
    }

    public void bindItem(VtmViewHolder holder, int position) {
        holder.bind(vtms.get(position), position);
    }

    @NonNull
    @Override
    public VtmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vtm, parent, false);
        return new VtmViewHolder(view);
    }

    public void setItems(List<VtmInfo> vtms) {
        // Notifies after swapping the list, so callers need no separate refresh; a null list shows
        // no rows.
        this.vtms = vtms;
        notifyDataSetChanged();
    }

    class VtmViewHolder extends RecyclerView.ViewHolder {

        private final EllipsizedTextView nameView;
        private final ImageView logoView;
        private final ProgressBar loadingBar;
        private final ViewGroup rootView;

        VtmViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.item_vtm_view);
            nameView = itemView.findViewById(R.id.item_vtm_name);
            nameView.setMaxLines(3);
            logoView = itemView.findViewById(R.id.item_vtm_logo);
            loadingBar = itemView.findViewById(R.id.vtm_icon_load_wait_bar);
        }

        private RequestListener<Drawable> createImageListener() {
            return new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // On failure the launcher icon is set directly, and returning false still lets
                    // Glide apply its own error drawable to the target.
                    loadingBar.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    logoView.setImageResource(R.drawable.ic_launcher);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false leaves Glide to put the loaded image into logoView with the
                    // cross-fade.
                    return showImage(resource, model, target, dataSource, isFirstResource);
                }

                public boolean showImage(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    loadingBar.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    return false;
                }
            };
        }

        private void loadLogo(VtmInfo vtmInfo) {

            RequestBuilder<Drawable> logoRequestBuilder;

            // A null or empty path skips the network load; the launcher drawable is passed to
            // Glide itself, so both branches share the sizing, listener and cross-fade.
            if (vtmInfo.getIconsPath() != null && !vtmInfo.getIconsPath().isEmpty()) {
                // DiskCacheStrategy.NONE stores nothing on disk, so a logo is fetched again
                // whenever Glide's memory cache does not hold it. dontTransform skips any crop or
                // fit, so the image keeps its shape within the override size.
                logoRequestBuilder = Glide.with(context)
                        .load(vtmInfo.getIconsPath())
                        .override(iconSize, iconSize)
                        .listener(createImageListener())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontTransform()
                        .error(R.drawable.ic_launcher);
            } else {
                Drawable defaultPromoIcon = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_launcher);
                logoRequestBuilder = Glide.with(context)
                        .load(defaultPromoIcon)
                        .override(iconSize, iconSize)
                        .listener(createImageListener())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontTransform();
            }

            logoRequestBuilder
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .into(logoView);
        }

        private void updateBackground(VtmInfo vtmInfo) {
            if (vtmInfo.isSelected()) {
                rootView.setBackgroundResource(R.drawable.large_rounded_border_background_selected);
            } else {
                rootView.setBackgroundResource(R.drawable.large_rounded_border_background_unselected);
            }
        }

        void bind(VtmInfo vtmInfo, int position) {

            nameView.setText(vtmInfo.getCompanyName());

            updateBackground(vtmInfo);

            // The bar shows and the logo is hidden before the load starts, so a recycled row does
            // not show the previous company's logo while the new one loads; INVISIBLE keeps the
            // logo's space in the layout.
            loadingBar.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.INVISIBLE);

            loadLogo(vtmInfo);

            bindItemView(rootView, position);
        }
    }
}
