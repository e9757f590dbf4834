/*
 * Lists crews in a RecyclerView of CrewInfoView rows, and provides CrewInfoBinder, a helper that
 * fills rating, driver-name, travel-time and photo views from a CrewInfo. Photos come from
 * CrewsManager streams subscribed on the IO scheduler and applied on the main thread. Their Base64
 * strings are then decoded and drawn through Glide, with DriverPhotoKey or CarPhotoKey as the
 * cache signature. Each photo subscription goes into a CompositeDisposable supplied by the caller;
 * for the list, that is the adapter's own, emptied by disposeRequests. An empty crew list still
 * yields one row, bound with null, which clears Glide's memory cache.
 */
package ru.zenrenix.taxophone.view.adapters;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;
import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;
import app.logging.Logger2;
import app.format.ScreenUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.TaxophoneImageView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class CrewInfoAdapter extends BaseRecyclerAdapter {
    /**
     * Pixel sizes are read once when the class loads, so TaxophoneApplication.instance() must
     * exist before first use. Every car photo is resized to these values.
     */
    private static final int crewImageWidth;
    private static final int crewImageHeight;

    static {
        final Context context = TaxophoneApplication.instance();
        crewImageWidth = (int) context.getResources().getDimension(R.dimen.crew_info_image_width);
        crewImageHeight = (int) context.getResources().getDimension(R.dimen.crew_info_image_height);
    }

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Starts empty rather than null; setCrews replaces it by reference.
     */
    private List<CrewInfo> crews = new ArrayList<>();

    /**
     * Each onCreateViewHolder overwrites this, so it holds the height of the most recently created
     * row.
     */
    private int measuredHeight;

    /**
     * The context argument is not stored.
     */
    public CrewInfoAdapter(@SuppressWarnings("PMD.UnusedFormalParameter") Context context) {
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one item, so a single placeholder row is bound with null;
        // two crews give 2.
        return crews.isEmpty() ? 1 : crews.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CrewInfoViewHolder) holder, position);
    }

    public void disposeRequests() {
        // clear, unlike dispose, leaves the composite usable, so new loads can still be added
        // afterwards.
        disposables.clear();
    }

    public List<CrewInfo> getCrews() {
        return crews;
    }

    /**
     * Returns measured height of any viewholder
     *
     * @return default crew view height
     */
    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public void bindHolder(CrewInfoViewHolder holder, int position) {
        // With an empty list the only position is 0, and crewInfo becomes null.
        final CrewInfo crewInfo = crews.isEmpty() ? null : crews.get(position);

        holder.bind(crewInfo, position);
    }

    @Override
    public CrewInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code rather than inflated; the explicit layout params let the measure
        // below run before the view is attached.
        final View itemView = new CrewInfoView(parent.getContext());
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Passing 0 for both specs means MeasureSpec.UNSPECIFIED, so the result is the view's
        // natural wrap-content height.
        itemView.measure(0, 0);
        measuredHeight = itemView.getMeasuredHeight();

        final CrewInfoViewHolder holder = new CrewInfoViewHolder(itemView);
        // Not recyclable, so each holder keeps the view state it was bound with.
        holder.setIsRecyclable(false);

        return holder;
    }

    public void setCrews(List<CrewInfo> crews) {
        // Replaces the list by reference and rebinds all rows through notifyDataSetChanged.
        this.crews = crews;
        notifyDataSetChanged();
    }

	public class CrewInfoViewHolder extends RecyclerView.ViewHolder {

        private final CrewInfoView crewInfoView;

        private CrewInfoViewHolder(View itemView) {
            super(itemView);

            crewInfoView = (CrewInfoView) itemView;
            // The view receives the adapter's disposables once, when the holder is built.
            crewInfoView.initAdapter(disposables);
        }

        void bind(CrewInfo crewInfo, int position) {
            if (crewInfo != null) {
                crewInfoView.setAvailableCrew(crewInfo);

                bindItemView(crewInfoView, position);
            } else {
                // The null placeholder row frees Glide's in-memory bitmap cache; the disk cache is
                // left alone.
                com.bumptech.glide.Glide.get(TaxophoneApplication.instance()).clearMemory();
            }
        }
    }

    // Image cache key built from the driver's name or phone plus id; random when neither is known
    static class DriverPhotoKey implements Key {
        private final int driverKeyHash;

        /**
         * Prefers name plus id, then phone plus id. With neither, a random UUID makes every key
         * distinct, so no cached image is reused for that crew.
         */
        DriverPhotoKey(CrewInfo crewInfo) {
            final String keyString = !TextUtils.isEmpty(crewInfo.getDriverName())
                    ? crewInfo.getDriverName() + crewInfo.getDriverId()
                    : TextUtils.isEmpty(crewInfo.getDriverPhone())
                    ? UUID.randomUUID().toString()
                    : crewInfo.getDriverPhone() + crewInfo.getDriverId();

            driverKeyHash = keyString.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Only the first four bytes of the 32-byte buffer carry the hash; the rest stay zero,
            // and the whole array is fed to the digest.
            messageDigest.update(ByteBuffer.allocate(32).putInt(driverKeyHash).array());
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode both use only the int hash, matching what updateDiskCacheKey
            // writes.
            return o instanceof DriverPhotoKey && driverKeyHash == ((DriverPhotoKey) o).driverKeyHash;
        }

        @Override
        public int hashCode() {
            return driverKeyHash;
        }
    }

    // Image cache key built from the car number; random when it is unknown
    static class CarPhotoKey implements Key {
        private final int carNumberHash;

        /**
         * Uses the car number. When it is empty, a random UUID gives a key that no other request
         * shares.
         */
        CarPhotoKey(CrewInfo crewInfo) {
            final String keyString = !TextUtils.isEmpty(crewInfo.getCarNumber())
                    ? crewInfo.getCarNumber()
                    : UUID.randomUUID().toString();

            carNumberHash = keyString.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ByteBuffer.allocate(32).putInt(carNumberHash).array());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CarPhotoKey && carNumberHash == ((CarPhotoKey) o).carNumberHash;

        }

        @Override
        public int hashCode() {
            return carNumberHash;
        }
    }

	/**
	 * Holds only a context and the caller's CompositeDisposable; every photo subscription is added
	 * to that composite, so the caller can cancel them together.
	 */
	public static class CrewInfoBinder {
		private final CompositeDisposable disposables;

        private final Context context;

		public CrewInfoBinder(CompositeDisposable disposables, Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        /**
         * Falls back to the default crew type when the id is unknown, and returns null when
         * neither exists. The bitmap comes from the type's map icon id.
         */
        private Bitmap loadCrewTypeImage(int crewTypeId) {
            CrewType crewType = CrewTypesCache.getInstance().findCrewType(crewTypeId);

            if (crewType == null) {
                crewType = CrewTypesCache.getInstance().getDefaultCrewType();
            }

            if (crewType != null) {
                return CrewType.get3DImage(crewType.getCrewMapIconId());
            }

            return null;
        }

        /**
         * Wraps Glide's bitmap target so each loaded bitmap is shown as a circular
         * RoundedBitmapDrawable instead of the raw bitmap.
         */
        private BitmapImageViewTarget createImageTarget(ImageView imageView) {
            return new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    setCircularImage(resource);
                }

                private void setCircularImage(Bitmap bitmap) {
                    final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                    drawable.setCircular(true);
                    imageView.setImageDrawable(drawable);
                }
            };
        }

        public void bindRating(CrewInfo crewInfo, ImageView imageView) {
            if (crewInfo == null || imageView == null) {
                return;
            }

            // The icon shows only while CrewsManager reports itself available; otherwise GONE
            // removes it from the layout.
            if (CrewsManager.getInstance().isAvailable()) {
                imageView.setVisibility(View.VISIBLE);

                // Ratings of at least 4 get the full icon and anything lower the empty one; the
                // two drawables are fetched through different loaders.
                final boolean showRating = crewInfo.getRating() >= 4;
                final Drawable drawable = showRating
                        ? BitmapUtils.getDrawable(R.drawable.icon_rating_full)
                        : androidx.core.content.ContextCompat.getDrawable(context, R.drawable.icon_rating_empty);

                imageView.setImageDrawable(drawable);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        public void bindRatingText(CrewInfo crewInfo, TextView textView) {
            if (crewInfo == null || textView == null) {
                return;
            }

            final int visibility;
            // INVISIBLE rather than GONE keeps the text's space in the layout when no rating is
            // shown.
            if (crewInfo.shouldShowRating()) {
                textView.setText(crewInfo.getFormattedRating());
                visibility = View.VISIBLE;
            } else {
                textView.setText(null);
                visibility = View.INVISIBLE;
            }

            textView.setVisibility(visibility);

            // The colour follows the same 4-and-above threshold as bindRating and is set even
            // while the text is hidden.
            final int colorId = crewInfo.getRating() >= 4 ? R.color.accent : R.color.secondary_text_color;
            textView.setTextColor(androidx.core.content.ContextCompat.getColor(context, colorId));
        }

		public String formatSourceTime(CrewInfo crewInfo) {
            final int hours = crewInfo.getSourceTimeHours();
            final int minutesWithoutHours = crewInfo.getSourceMinutes();

            // With zero hours the minutes are raised to at least 1, so 0 h 0 min renders as about
            // 1 minute. With hours, the minutes pass through unchanged, so 2 h 0 min shows 2 hours
            // and 0 minutes.
            final int minutes = hours > 0 ? minutesWithoutHours : Math.max(minutesWithoutHours, 1);

            if (hours == 0) {
                return "~" + context.getString(R.string.time_minutes_abbr, minutes);
            }

            return "~" + context.getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }

        /**
         * The callback gets the refreshed photo string before any check, even when it is null or
         * the "No photo" marker.
         */
        private void applyCarPhoto(PhotoUrlCallback urlCallback, ProgressBar photoIndicator,
                                   CrewInfo crewInfo, ImageView imageView, CrewInfo updatedCrewInfo) {
            if (urlCallback != null) {
                urlCallback.onPhotoUrl(updatedCrewInfo.getCarPhoto());
            }

            photoIndicator.setVisibility(View.GONE);

            // The crew-type placeholder is shown when the original crew had no photo, or the
            // refreshed one is null or "No photo". Otherwise the original crew's Base64 photo is
            // decoded and drawn.
            if (TextUtils.isEmpty(crewInfo.getCarPhoto()) || updatedCrewInfo.getCarPhoto() == null ||
                    updatedCrewInfo.getCarPhoto().equals("No photo")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(loadCrewTypeImage(crewInfo.getCrewGroupId()));

                // Placeholders get 7 dp of padding on every side; real photos get none.
                setPlaceholderPadding(imageView, true);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                loadCarPhotoImage(crewInfo.getCarPhoto(), imageView, crewInfo);

                setPlaceholderPadding(imageView, false);
            }
        }

        /**
         * Does the same work as applyCarPhoto, then completes heightHolder so a subscriber waiting
         * on the layout is released.
         */
        private void applyCarPhotoWithCompletion(PhotoUrlCallback urlCallback, ProgressBar photoIndicator,
                                                 CrewInfo crewInfo, ImageView imageView, BehaviorSubject heightHolder,
                                                 CrewInfo updatedCrewInfo) {
            if (urlCallback != null) {
                urlCallback.onPhotoUrl(updatedCrewInfo.getCarPhoto());
            }

            photoIndicator.setVisibility(View.GONE);

            if (TextUtils.isEmpty(crewInfo.getCarPhoto()) || updatedCrewInfo.getCarPhoto() == null ||
                    updatedCrewInfo.getCarPhoto().equals("No photo")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(loadCrewTypeImage(crewInfo.getCrewGroupId()));

                setPlaceholderPadding(imageView, true);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                loadCarPhotoImage(crewInfo.getCarPhoto(), imageView, crewInfo);

                setPlaceholderPadding(imageView, false);
            }

            if (heightHolder != null) {
                heightHolder.onComplete();
            }
        }

        public void loadCarPhoto(CrewInfo crewInfo, ImageView imageView, ProgressBar photoIndicator, PhotoUrlCallback urlCallback) {
            // The photo is loaded on a background scheduler and applied on the main thread; errors
            // are logged, as in loadDriverPhoto.
            final Disposable disposable = CrewsManager.getInstance().loadCrewPhoto(crewInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(updatedCrewInfo ->
                            applyCarPhoto(urlCallback, photoIndicator, crewInfo, imageView, updatedCrewInfo),
                            Logger2.getInstance()::logException);

            disposables.add(disposable);
        }

        public void loadCarPhotoWithCompletion(@NonNull CrewInfo crewInfo, @NonNull ImageView imageView, @NonNull ProgressBar photoIndicator,
                @Nullable BehaviorSubject heightHolder, @Nullable PhotoUrlCallback urlCallback) {

            // heightHolder is completed on both success and error, so anything waiting on it
            // always gets a terminal signal.
            final Disposable disposable = CrewsManager.getInstance().loadCrewPhotoSingle(crewInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(updatedCrewInfo ->
                            applyCarPhotoWithCompletion(urlCallback, photoIndicator, crewInfo, imageView, heightHolder, updatedCrewInfo),
                            throwable -> {
                                Logger2.getInstance().logException(throwable);
                                if (heightHolder != null) {
                                    heightHolder.onComplete();
                                }
                            }
                    );

            disposables.add(disposable);
        }

        /**
         * There are three outcomes. A non-empty photo string other than "No photo" loads through
         * Glide, while "No photo" and an empty value both show the tinted placeholder, centred
         * without scaling. heightHolder completes after any of them.
         */
        private void applyDriverPhoto(PhotoUrlCallback urlCallback, ImageView photoView,
                                      CrewInfo crewInfo, ProgressBar photoIndicator,
                                      BehaviorSubject heightHolder, CrewInfo updatedCrewInfo) {
            if (urlCallback != null) {
                urlCallback.onPhotoUrl(updatedCrewInfo.getDriverPhoto());
            }

            if (!TextUtils.isEmpty(updatedCrewInfo.getDriverPhoto())) {
                if (!updatedCrewInfo.getDriverPhoto().equals("No photo")) {
                    photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // The Base64 passed to Glide is read from the original crewInfo, while the
                    // checks above read the refreshed one.
                    loadDriverPhotoImage(photoView, crewInfo.getDriverPhoto(), photoIndicator, crewInfo);
                } else {
                    if (photoIndicator != null) {
                        photoIndicator.setVisibility(View.GONE);
                    }

                    photoView.setScaleType(ImageView.ScaleType.CENTER);
                    photoView.setImageDrawable(BitmapUtils.tintDrawable(
                            CrewInfo.getDriverPhotoPlaceholder(),
                            R.color.auth_view_user_profile_icon_color
                    ));
                }
            } else {
                if (photoIndicator != null) {
                    photoIndicator.setVisibility(View.GONE);
                }

                photoView.setScaleType(ImageView.ScaleType.CENTER);
                photoView.setImageDrawable(BitmapUtils.tintDrawable(
                        CrewInfo.getDriverPhotoPlaceholder(),
                        R.color.auth_view_user_profile_icon_color
                ));
            }

            if (heightHolder != null) {
                heightHolder.onComplete();
            }
        }

        /**
         * Errors here are only logged; heightHolder is completed only inside applyDriverPhoto, on
         * success.
         */
        public void loadDriverPhoto(ImageView photoView, CrewInfo crewInfo, ProgressBar photoIndicator, BehaviorSubject heightHolder, PhotoUrlCallback urlCallback) {
            final Disposable disposable = CrewsManager.getInstance().loadDriverPhoto(crewInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(updatedCrewInfo -> applyDriverPhoto(urlCallback, photoView, crewInfo, photoIndicator, heightHolder, updatedCrewInfo),
                            Logger2.getInstance()::logException);

            disposables.add(disposable);
        }

        public void setPlaceholderImage(ImageView imageView, int crewGroupId) {
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(loadCrewTypeImage(crewGroupId));

                setPlaceholderPadding(imageView, true);
            }
        }

        private void setPlaceholderPadding(ImageView imageView, boolean isPlaceholder) {
            if (imageView != null) {
                // 7 dp is converted to pixels for the current screen, and requestLayout makes the
                // new padding take effect.
                final int padding = isPlaceholder ? ScreenUtils.dpToPx(7) : 0;

                imageView.setPadding(padding, padding, padding, padding);
                imageView.requestLayout();
            }
        }

        /**
         * Empties and hides all three lines; this is the state used for a null crew or an
         * unsupported name count.
         */
        public void clearDriverNames(@NonNull TextView driverNameView1, @NonNull TextView driverNameView2,
                                     @NonNull TextView driverNameView3) {
            driverNameView1.setText(null);
            driverNameView2.setText(null);
            driverNameView3.setText(null);

            driverNameView1.setVisibility(View.GONE);
            driverNameView2.setVisibility(View.GONE);
            driverNameView3.setVisibility(View.GONE);
        }

        public void bindDriverNames(CrewInfo crewInfo, TextView driverNameView1, TextView driverNameView2, TextView driverNameView3) {
            if (crewInfo == null) {
                clearDriverNames(driverNameView1, driverNameView2, driverNameView3);
                return;
            }

            // A null array leaves the three views as they were. Lengths 1 to 3 fill the top lines
            // and hide the rest, and any other length, such as 0 or 4, clears all three.
            final String[] driverNames = crewInfo.getMultiLineDriverName();

            if (driverNames == null) {
                return;
            }

            switch (driverNames.length) {
                case 3:
                    driverNameView1.setText(driverNames[0]);
                    driverNameView2.setText(driverNames[1]);
                    driverNameView3.setText(driverNames[2]);

                    driverNameView1.setVisibility(View.VISIBLE);
                    driverNameView2.setVisibility(View.VISIBLE);
                    driverNameView3.setVisibility(View.VISIBLE);

                    break;
                case 2:
                    driverNameView1.setText(driverNames[0]);
                    driverNameView2.setText(driverNames[1]);
                    driverNameView3.setText(null);

                    driverNameView1.setVisibility(View.VISIBLE);
                    driverNameView2.setVisibility(View.VISIBLE);
                    driverNameView3.setVisibility(View.GONE);

                    break;
                case 1:
                    driverNameView1.setText(driverNames[0]);
                    driverNameView2.setText(null);
                    driverNameView3.setText(null);

                    driverNameView1.setVisibility(View.VISIBLE);
                    driverNameView2.setVisibility(View.GONE);
                    driverNameView3.setVisibility(View.GONE);

                    break;
                default:
                    clearDriverNames(driverNameView1, driverNameView2, driverNameView3);
            }
        }

        /**
         * The Base64 string is decoded to bytes and resized to the static width and height. It is
         * then fitted and given 15 px rounded corners. CarPhotoKey caches it, so photos for the
         * same car number share one entry.
         */
        public void loadCarPhotoImage(String photoBase64, ImageView imageView, CrewInfo crewInfo) {
            com.bumptech.glide.Glide.with(TaxophoneApplication.instance())
                    .asBitmap()
                    .load(Base64.decode(photoBase64, Base64.DEFAULT))
                    .override(crewImageWidth, crewImageHeight)
                    .signature(new CarPhotoKey(crewInfo))
                    .apply(new RequestOptions().transform(new MultiTransformation<>(new FitCenter(), new RoundedCorners(15))))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
						public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            setBitmap(resource, transition);
                        }

                        // Nothing is done when the load is cleared, so the last bitmap stays in
                        // the view.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        private void setBitmap(Bitmap resource, Transition<? super Bitmap> transition) {
                            imageView.setImageBitmap(resource);

                            // A TaxophoneImageView also receives the raw Base64 string alongside
                            // the decoded bitmap.
                            if (imageView instanceof TaxophoneImageView && photoBase64 != null && !photoBase64.isEmpty()) {
                                ((TaxophoneImageView) imageView).setImage(photoBase64);
                            }
                        }
                    });
        }

        public void loadDriverPhotoImage(ImageView imageView, String photoBase64,
                                         ProgressBar photoIndicator, CrewInfo crewInfo) {
            // The progress indicator is hidden before the request starts, not when the image
            // arrives.
            final Drawable defaultPhoto = CrewInfo.getDriverPhotoPlaceholder();
            if (photoIndicator != null) {
                photoIndicator.setVisibility(View.GONE);
            }

            // Null and "No photo" both fall back to the placeholder drawable, centred without
            // scaling.
            if (photoBase64 != null && !photoBase64.equals("No photo")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The default placeholder is applied only when the view is empty, so an image
                // already shown stays until the new one replaces it. The result is centre-cropped
                // and drawn as a circle.
                com.bumptech.glide.Glide.with(TaxophoneApplication.instance())
                        .asBitmap()
                        .load(Base64.decode(photoBase64, Base64.DEFAULT))
                        .signature(new DriverPhotoKey(crewInfo))
                        .centerCrop()
                        .placeholder(imageView.getDrawable() != null ? null : defaultPhoto)
                        .into(createImageTarget(imageView));
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageDrawable(defaultPhoto);
            }
        }
    }

	/**
	 * Receives the refreshed photo string from CrewsManager, which may be null, empty or "No
	 * photo".
	 */
	public interface PhotoUrlCallback {
		void onPhotoUrl(String photoUrl);
	}
}
