/*
 * Custom view showing one crew's car: a photo or type icon, title, color, plate number, rating,
 * seats, favorite mark and distance estimate. A caller sets the crew, display type and jaldaTo
 * flag through setters and then calls updateView. updateView picks the image path right away and
 * posts the text updates through a Handler, so they run after the current message. CrewsManager's
 * car-photo setting decides which layout is inflated at construction and whether photos are loaded
 * at each update. Photo requests started here go into one CompositeDisposable, which callers can
 * clear with disposeRequests or reach through getDisposable.
 */
package ru.zenrenix.taxophone.view.view;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;
import app.format.DecimalFormats;
import app.format.ScreenUtils;
import app.order.OrderProvider;

import java.util.List;
import java.util.Locale;

import app.logging.Logger2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;

import base.BaseView;

public class CarInfoView extends BaseView {

    public interface CarInfoListener {
    }

    public static enum DisplayType {
        HISTORY, STATE, SELECT,
    }

    private TextView titleView;
    private TextView numberView;
    private TextView carColorView;

    private TextView estimateView;
    private ImageView crewImage;
    private ProgressBar waitBar;

    private ImageView sittingPositionIcon;
    private TextView sittingPositionValue;

    private ImageView ratingStarIcon;
    private TextView ratingView;

    /**
     * Created in findViews with this view's disposable and context; it loads photos and
     * placeholders, binds the rating and formats the source time.
     */
    private CrewInfoAdapter.CrewInfoBinder imageLoader;

    /**
     * Holds the subscriptions made by loadCarPhoto; disposeRequests only clears it, so it can
     * still take new requests.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * When true, updateView goes through loadCarPhoto, which can fetch the photo from
     * CrewsManager, and updateRating hides the rating, seat and favorite views.
     */
    private boolean jaldaTo;

    /**
     * A null crew clears the image, texts and estimate; changes take effect only at the next
     * updateView.
     */
    private CrewInfo selectedCrew;

    /**
     * Null until setDisplayType is called. SELECT forces the width in onMeasure and allows the
     * seat count; STATE and SELECT allow the estimate.
     */
    private DisplayType displayType;

    private ImageView favoriteIcon;

    public CarInfoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Searches the cached crew types (fetched with the argument false) for the one whose id equals
     * the crew's group id and returns that type's placeholder. A null crew, a group id of 0, a
     * null or empty list, or no match falls back to the generic placeholder. For example, group id
     * 3 with cached types 1 and 3 returns type 3's drawable.
     */
    private Drawable resolvePlaceholder(CrewInfo crew) {
        if (crew != null) {
            int crewGroupId = crew.getCrewGroupId();
            if (crewGroupId != 0) {
                List<CrewType> crewTypes = CrewTypesCache.getInstance().getCrewTypesList(false);
                if (crewTypes != null && !crewTypes.isEmpty()) {
                    for (CrewType crewType : crewTypes) {
                        if (crewType != null && crewType.getCrewTypeId() == crewGroupId) {
                            return CrewInfo.getImagePlaceholder(crewType);
                        }
                    }
                }
            }
        }
        return CrewInfo.getImagePlaceholder();
    }

    /**
     * The layout is chosen once, at construction, from the car-photo setting; both layouts need
     * every id that findViews looks up, because the update methods use those views without null
     * checks.
     */
    private void inflateLayout() {
        if (CrewsManager.getInstance().isCarPhotoEnabled()) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_car_info, this, true);
        } else{
            LayoutInflater.from(getContext()).inflate(R.layout.layout_car_info_2, this, true);
        }
        findViews();
    }

    private void findViews() {
        waitBar = findViewById(R.id.crew_info_wait_bar);
        crewImage = findViewById(R.id.crew_info_image);
        estimateView = findViewById(R.id.crew_estimate);
        carColorView = findViewById(R.id.available_crew_color);
        titleView = findViewById(R.id.available_crew_title);
        numberView = findViewById(R.id.available_crew_number);
        sittingPositionIcon = findViewById(R.id.sitting_position);
        sittingPositionValue = findViewById(R.id.sitting_position_value);
        ratingStarIcon = findViewById(R.id.available_crew_rating_star);
        ratingView = findViewById(R.id.available_crew_rating);
        favoriteIcon = findViewById(R.id.available_crew_favorite_heart);
        // Creating the binder here means it exists from construction on and shares the same
        // subscription container as loadCarPhoto.
        imageLoader = new CrewInfoAdapter.CrewInfoBinder(disposable, getContext());
    }

    /**
     * True when OrderProvider has a selected crew, or an active order with an assigned crew;
     * updateDistance uses this to drop the source-time suffix.
     */
    private boolean hasCrewOrOrder() {
        CrewInfo selectedCrew = OrderProvider.getInstance().getSelectedCrew();
        if (selectedCrew != null) {
            return true;
        }
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        return activeOrder != null && activeOrder.getAssignedCrew() != null;
    }

    /**
     * Result handler for loadCrewPhoto. Both the empty-photo check and the "No photo" check read
     * the loaded crew argument.
     */
    private void applyCrewInfo (CrewInfo crew) {
        // Runs on the main thread once loadCrewPhoto emits. A still-empty photo goes to the
        // binder's completion loader, the exact "No photo" value shows the crew type icon, and any
        // other value is loaded as an image.
        if (CrewsManager.getInstance().isCarPhotoEnabled()) {
            if (TextUtils.isEmpty(crew.getCarPhoto())) {
                imageLoader.loadCarPhotoWithCompletion(crew, crewImage, waitBar, null, null);
            } else {
                if (crew.getCarPhoto() != null && crew.getCarPhoto().equals("No photo")) {
                    waitBar.setVisibility(GONE);
                    setCrewGroupIcon(crew);
                    if (crewImage.getVisibility() != VISIBLE)
                        crewImage.setVisibility(VISIBLE);
                } else {
                    waitBar.setVisibility(GONE);
                    imageLoader.loadCarPhotoImage(crew.getCarPhoto(), crewImage, crew);
                }
            }
        } else {
            setCrewGroupIcon(crew);
            if (crewImage.getVisibility() != VISIBLE) {
                crewImage.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Passing this error consumer to subscribe keeps a failed photo request from raising RxJava's
     * missing-error-handler error; the failure is only logged and the views are left as they are.
     */
    private static void logError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
    }

    /**
     * Text and indicator refresh; updateView posts it, so it runs after the image branch.
     */
    private void updateAll() {
        updateTitles();
        updateRating();
        updateDistance();
    }

    /**
     * Image path used when jaldaTo is false; it never calls CrewsManager.loadCrewPhoto. With
     * photos enabled, a null or empty photo shows the wait bar and goes to the binder's completion
     * loader. A "No photo" value in any letter case gets the binder's group placeholder, and any
     * other value is passed to loadCarPhotoImage. With photos disabled, the crew type's map marker
     * is shown, rotated 90 degrees.
     */
    private void showCurrentCrewImage() {
        if (selectedCrew != null) {
            if (CrewsManager.getInstance().isCarPhotoEnabled()) {
                if (selectedCrew.getCarPhoto() == null || selectedCrew.getCarPhoto().isEmpty()) {
                    waitBar.setVisibility(VISIBLE);
                    imageLoader.loadCarPhotoWithCompletion(selectedCrew, crewImage, waitBar, null, null);
                } else {
                    if (!selectedCrew.getCarPhoto().equalsIgnoreCase("No photo")) {
                        waitBar.setVisibility(GONE);
                        imageLoader.loadCarPhotoImage(selectedCrew.getCarPhoto(), crewImage, selectedCrew);
                    } else {
                        waitBar.setVisibility(GONE);
                        imageLoader.setPlaceholderImage(crewImage, selectedCrew.getCrewGroupId());
                    }
                }
            } else {
                waitBar.setVisibility(GONE);
                CrewType crewType = CrewTypesCache.getInstance().findCrewType(selectedCrew.getCrewGroupId());
                // Marker id 1 is used when the group id has no cached crew type.
                int imageId = crewType != null ? crewType.getCrewMapIconId() : 1;
                Bitmap bitmap = BitmapUtils.rotate(CrewType.getMarkerImage(imageId), 90f);
                crewImage.setImageBitmap(bitmap);
            }
            crewImage.setVisibility(VISIBLE);
        } else {
            // Without a crew the image is cleared and set GONE; loadCarPhoto clears it but leaves
            // its visibility unchanged.
            waitBar.setVisibility(GONE);
            crewImage.setImageDrawable(null);
            crewImage.setVisibility(GONE);
        }
    }

    /**
     * Image path used when jaldaTo is true. If the crew has no photo value, it shows the wait bar
     * and calls CrewsManager.loadCrewPhoto on the io scheduler, then handles the result in
     * applyCrewInfo on the main thread. An exact "No photo" value shows the crew type icon, and
     * any other value is loaded directly.
     */
    private void loadCarPhoto() {
        if (selectedCrew != null) {
            if (TextUtils.isEmpty(selectedCrew.getCarPhoto())) {
                waitBar.setVisibility(VISIBLE);
                Disposable subscribe = CrewsManager.getInstance().loadCrewPhoto(selectedCrew)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::applyCrewInfo, CarInfoView::logError);
                // Adding the subscription here is what lets disposeRequests cancel a pending photo
                // request.
                disposable.add(subscribe);
            } else {
                if (selectedCrew.getCarPhoto() != null && selectedCrew.getCarPhoto().equals("No photo")) {
                    waitBar.setVisibility(GONE);
                    setCrewGroupIcon(selectedCrew);
                    if (crewImage.getVisibility() != VISIBLE)
                        crewImage.setVisibility(VISIBLE);
                } else {
                    waitBar.setVisibility(GONE);
                    imageLoader.loadCarPhotoImage(selectedCrew.getCarPhoto(), crewImage, selectedCrew);
                }
            }
        } else {
            waitBar.setVisibility(GONE);
            crewImage.setImageDrawable(null);
        }
    }

    /**
     * True only for STATE or SELECT, a non-empty formatted distance, and while OrderProvider
     * reports that the crew has not reached the departure point; a null displayType gives false.
     */
    private boolean isDistanceVisible(final String distance) {
        return (displayType == DisplayType.STATE || displayType == DisplayType.SELECT)
                && !TextUtils.isEmpty(distance)
                && !OrderProvider.getInstance().isCrewReachedDeparturePoint();
    }


    /**
     * The heart uses the favorite icon tinted with the accent color. It is visible only when
     * favorites are enabled in CrewsManager and the crew is marked favorite; with no crew nothing
     * changes.
     */
    private void updateFavorite() {
        if (selectedCrew != null) {
            favoriteIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_favorite, R.color.accent));
            favoriteIcon.setVisibility(CrewsManager.getInstance().isFavoritesEnabled() && selectedCrew.isFavorite() ? VISIBLE : GONE);
        }
    }

    /**
     * With no crew, or when jaldaTo is set, the rating, seat and favorite views become INVISIBLE
     * and keep their space; otherwise the binder fills the star and text, and the seat and
     * favorite updates run.
     */
    private void updateRating() {
        if (selectedCrew == null || jaldaTo) {
            ratingStarIcon.setVisibility(INVISIBLE);
            ratingView.setVisibility(INVISIBLE);
            sittingPositionValue.setVisibility(INVISIBLE);
            sittingPositionIcon.setVisibility(INVISIBLE);
            favoriteIcon.setVisibility(View.INVISIBLE);
        } else {
            imageLoader.bindRating(selectedCrew, ratingStarIcon);
            imageLoader.bindRatingText(selectedCrew, ratingView);
            updateSittingPlaces();
            updateFavorite();
        }
    }

    /**
     * The seat count shows only in SELECT mode with a positive passenger count. It is formatted
     * with Locale.US, so 4 places appears as "x 4". Otherwise both views are GONE and the text is
     * cleared.
     */
    private void updateSittingPlaces() {
        if (selectedCrew != null
                && displayType == CarInfoView.DisplayType.SELECT
                && selectedCrew.getPassengersPlaces() > 0) {

            sittingPositionIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_sitting_pos));
            sittingPositionValue.setText(
                    String.format(Locale.US, "x %1$d", selectedCrew.getPassengersPlaces()));
            sittingPositionIcon.setVisibility(VISIBLE);
            sittingPositionValue.setVisibility(VISIBLE);
        } else {
            sittingPositionIcon.setVisibility(GONE);
            sittingPositionValue.setText(null);
            sittingPositionValue.setVisibility(GONE);
        }
    }

    /**
     * A null or empty plate number makes its view INVISIBLE, keeping the space; color and title
     * are set as returned, even when null.
     */
    private void updateTitles() {
        if (selectedCrew != null) {
            carColorView.setText(selectedCrew.getCarColor());
            titleView.setText(selectedCrew.getTitleWithoutColor());
            if (selectedCrew.getCarNumber() != null && !selectedCrew.getCarNumber().isEmpty()) {
                numberView.setText(selectedCrew.getCarNumber());
                numberView.setVisibility(VISIBLE);
            } else {
                numberView.setText(null);
                numberView.setVisibility(INVISIBLE);
            }
        } else {
            numberView.setText(null);
            numberView.setVisibility(INVISIBLE);
            carColorView.setText(null);
            titleView.setText(null);
        }
    }

    /**
     * The distance is formatted, parsed back and turned into an estimate. If hasCrewOrOrder is
     * true and the mode is not SELECT, only the estimate is shown. Otherwise the binder's source
     * time is appended after a space, so estimate E and time T show as "E T". When hidden, the
     * view is INVISIBLE and keeps its space.
     */
    private void updateDistance() {
        if (selectedCrew != null) {
            final String distance = DecimalFormats.toDistanceString(selectedCrew.getDistance());
            if (isDistanceVisible(distance) && displayType != DisplayType.HISTORY) {
                final String formatted = DecimalFormats.formatEstimate(DecimalFormats.parseDistance(distance));

                final String sourceTime = imageLoader.formatSourceTime(selectedCrew);
                String format;
                if (hasCrewOrOrder() && displayType != DisplayType.SELECT) {
                    format = formatted;
                } else {
                    format = String.format("%1$s %2$s", formatted, sourceTime);
                }
                estimateView.setText(format);
                estimateView.setVisibility(VISIBLE);
            } else {
                estimateView.setText(null);
                estimateView.setVisibility(INVISIBLE);
            }
        } else {
            estimateView.setText(null);
            estimateView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Centers the crew type placeholder without scaling; it does nothing when crewImage is null.
     */
    private void setCrewGroupIcon(CrewInfo crew) {
        if (crewImage != null) {
            crewImage.setScaleType(ImageView.ScaleType.CENTER);
            Drawable drawable = resolvePlaceholder(crew);
            crewImage.setImageDrawable(drawable);
        }
    }

    /**
     * The no-argument Handler uses the calling thread's Looper, so updateView must run on a thread
     * that has one, normally the main thread.
     */
    @Override
    public void updateView() {
        if (jaldaTo) {
            loadCarPhoto();
        } else {
            showCurrentCrewImage();
        }

        new Handler().post(this::updateAll);
    }

    /**
     * clear cancels pending photo requests but, unlike dispose, leaves the container usable, so
     * later updateView calls can add new requests.
     */
    public void disposeRequests() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.clear();
        }
    }

    /**
     * Returns the same container the binder was given, so outside code adds to or clears the
     * requests this view tracks.
     */
    public CompositeDisposable getDisposable() {
        return disposable;
    }

    /**
     * In SELECT mode the width is forced to two thirds of the screen: a 1080 px screen gives
     * (int)(1080 * 0.666) = 719. The layout params are written only when they differ, because
     * setLayoutParams requests another layout. The EXACTLY spec makes children measure against
     * that width. Layout params must already exist, so the view has to be in a parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (displayType == DisplayType.SELECT) {
            int width = (int) (ScreenUtils.getScreenWidth() * 0.666);
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params.width != width) {
                params.width = width;
                setLayoutParams(params);
            }
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setListener(CarInfoListener listener) {
    }

    /**
     * Only stores the crew; the screen changes at the next updateView, as with setDisplayType and
     * setJaldaTo.
     */
    public void setSelectedCrew(CrewInfo selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    public void setJaldaTo(boolean jaldaTo) {
        this.jaldaTo = jaldaTo;
    }
}
