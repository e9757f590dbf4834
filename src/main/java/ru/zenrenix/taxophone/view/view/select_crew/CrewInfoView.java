/*
 * Renders one crew's card from the CrewInfo passed to setAvailableCrew: car description, plate or
 * auction price, driver names, driver and car photos, rating, seats, favourite mark and distance.
 * Each setAvailableCrew call stores the crew and runs refreshContent, which calls the update steps
 * in a fixed order; most steps also read the CrewsManager, OrderProvider and JaldaToService
 * singletons and the type of the hosting Activity. Photo loading, names and rating go through a
 * CrewInfoBinder created by initAdapter, so those parts stay unbound until initAdapter has run.
 * Two BehaviorSubjects are completed as the driver and car photo steps finish, and
 * getCrewInfoLoadSubject merges them into one Completable.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import com.bumptech.glide.Glide;
import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.crews.CrewsManager;

import app.order.OrderProvider;

import io.reactivex.subjects.BehaviorSubject;

import app.transport.special.JaldaToService;

import java.util.Locale;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.view.TaxophoneImageView;

import format.OrderDateUtils;
import app.format.DecimalFormats;

import logging.ErrorLogger;

import base.BaseView;

public class CrewInfoView extends BaseView {

    /**
     * Null until initAdapter runs; every step that binds through it skips that part while it is
     * null.
     */
    private CrewInfoAdapter.CrewInfoBinder adapter;
    /**
     * Completed by the driver photo step. A completed subject stays completed, so
     * resetLoadSubjects must replace it before a new load can be awaited.
     */
    private BehaviorSubject driverPhotoLoadSubject = BehaviorSubject.create();
    /**
     * Completed by the car photo step, either here or by the binder when the subject is handed to
     * it.
     */
    private BehaviorSubject crewInfoLoadSubject = BehaviorSubject.create();

    private CrewInfo crewInfo;
    private ViewGroup rootView;
    private TextView crewMark;
    private TextView crewNumber;
    private TextView crewEstimate;
    private ImageView sittingPositionIcon;
    private TextView sittingPositionValue;

    private ImageView availableCrewRatingStar;
    private TextView availableCrewRating;
    private ImageView crewFavorite;
    private TaxophoneImageView crewInfoImage;
    private TaxophoneImageView driverPhoto;
    private ProgressBar crewInfoWaitBar;
    private ProgressBar driverPhotoLoadWaitBar;
    private TextView driverName0;
    private TextView driverName1;
    private TextView driverName2;
    private View clickableArea;
    private View crewInfoSpace;
    /**
     * Defaults to true. When false, the binder gets null instead of a subject and the real-path
     * car photo case returns without completing crewInfoLoadSubject.
     */
    private boolean subscribeLoadEnd = true;
    /**
     * Read only during refreshContent; it swaps the plate for the driver's price and changes
     * padding and constraints.
     */
    private boolean auctionMode;
    /**
     * The container passed to initAdapter; disposeLoad disposes it as a whole.
     */
    private CompositeDisposable disposable;
    private TextView auctionPrice;

    /**
     * Takes effect on the next refresh, so call it before setAvailableCrew.
     */
    public void setSubscribeLoadEnd(boolean _subscribeLoadEnd) {
        subscribeLoadEnd = _subscribeLoadEnd;
    }

    public CrewInfoView(Context context) {
        super(context);
        initViews();
    }

    public CrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * True only when driver photos and car photos are both disabled and the crew has no driver
     * name, with a null crew counting as no name; the card then collapses its photo and name area.
     */
    private boolean shouldHideCrewInfo() {
        boolean driverPhotoEnabled = CrewsManager.getInstance().isDriverPhotoEnabled();
        boolean carPhotoEnabled = CrewsManager.getInstance().isCarPhotoEnabled();
        boolean hasDriverName = crewInfo != null && !TextUtils.isEmpty(crewInfo.getDriverName());

        return !driverPhotoEnabled && !carPhotoEnabled && !hasDriverName;
    }

    /**
     * Uses the string returned by getGatewayCode as the format pattern for the cost.
     */
    private String formatCost(double costValue) {
        return String.format(PaymentController.getInstance().getGatewayCode(), costValue);
    }

    private void initViews() {
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);
        rootView = findViewById(R.id.root);
        crewMark = findViewById(R.id.crew_mark);
        crewNumber = findViewById(R.id.crew_number);
        crewEstimate = findViewById(R.id.crew_estimate);

        sittingPositionIcon = findViewById(R.id.sitting_position);
        sittingPositionValue = findViewById(R.id.sitting_position_value);
        availableCrewRatingStar = findViewById(R.id.available_crew_rating_star);
        availableCrewRating = findViewById(R.id.available_crew_rating);
        crewFavorite = findViewById(R.id.crew_favorite);

        crewInfoImage = findViewById(R.id.crew_info_image);
        driverPhoto = findViewById(R.id.driver_photo);
        driverPhotoLoadWaitBar = findViewById(R.id.driver_photo_load_wait_bar);
        driverName0 = findViewById(R.id.driver_name_0);
        driverName1 = findViewById(R.id.driver_name_1);
        driverName2 = findViewById(R.id.driver_name_2);
        crewInfoWaitBar = findViewById(R.id.crew_info_wait_bar);
        clickableArea = findViewById(R.id.clickable_area);
        crewInfoSpace = findViewById(R.id.crew_info_space);
        auctionPrice = findViewById(R.id.auction_price);
    }

    /**
     * True when a crew is selected, or when the active order already has a crew assigned;
     * updateDistance uses it to leave out the arrival time.
     */
    private boolean hasSelectedCrewOrOrder() {
        CrewInfo crew = OrderProvider.getInstance().getSelectedCrew();
        if (crew != null) {
            return true;
        }

        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

        return order != null && order.getAssignedCrew() != null;
    }

    /**
     * True with no active order, or when the active order is not prior.
     */
    private boolean isOrderNotPrior() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        return order == null || !order.isPrior();
    }

    /**
     * Callback the binder invokes with a loaded car photo path when destinations are enabled.
     */
    private void showCarPhoto(String photoPath) {
        crewInfoImage.setImage(photoPath);
    }

    /**
     * Callback used on the load path that also takes the completion subject.
     */
    private void showCarPhotoFromLoader(String photoPath) {
        crewInfoImage.setImage(photoPath);
    }

    private void showDriverPhoto(String photoPath) {
        driverPhoto.setImage(photoPath);
    }

    /**
     * Runs as a task posted from updateCarDescription, so the text and visibility change on a
     * later pass of the UI loop.
     */
    private void showCarMark(String carMark) {
        if (crewMark != null) {
            crewMark.setText(carMark);
            crewMark.setVisibility(VISIBLE);
        }
    }

    /**
     * Reads crewInfo when the posted task runs rather than when it was posted, so it shows the
     * plate of the latest crew.
     */
    private void showCarNumber() {
        if (crewNumber != null && crewInfo != null) {
            crewNumber.setText(crewInfo.getCarNumber());
        }
    }

    private void clearCarNumber() {
        if (crewNumber != null) {
            crewNumber.setText(null);
        }
    }

    /**
     * Picks one of four cases: car photos disabled, no photo path yet, the "No photo" marker, or a
     * real path. With no path it shows the wait bar, asks the binder to fetch the photo and
     * returns early, leaving completion to the binder. The marker shows a group placeholder; a
     * real path is loaded only if the image view is not already showing it. Paths that fall
     * through complete crewInfoLoadSubject.
     */
    private void updateCarPhoto() {
        if (crewInfo != null) {
            if (CrewsManager.getInstance().isCarPhotoEnabled()) {
                crewInfoImage.setVisibility(VISIBLE);

                if (crewInfo.getCarPhoto() == null || crewInfo.getCarPhoto().isEmpty()) {
                    crewInfoWaitBar.setVisibility(VISIBLE);

                    if (adapter != null) {
                        // With destinations enabled the binder gets no subject, so this path never
                        // hands over crewInfoLoadSubject.
                        if(JaldaToService.getInstance().areDestinationsEnabled()){
                            adapter.loadCarPhoto(crewInfo, crewInfoImage, crewInfoWaitBar, this::showCarPhoto);
                        } else {
                            adapter.loadCarPhotoWithCompletion(crewInfo, crewInfoImage, crewInfoWaitBar,
                                    subscribeLoadEnd ? crewInfoLoadSubject : null,
                                    this::showCarPhotoFromLoader);
                        }
                    }
                    // Returning here skips the onComplete at the end of the method.
                    return;
                } else if (crewInfo.getCarPhoto().equalsIgnoreCase("No photo")) {
                    crewInfoWaitBar.setVisibility(GONE);

                    if (adapter == null) {
                        return;
                    }

                    adapter.setPlaceholderImage(crewInfoImage, crewInfo.getCrewGroupId());
                    crewInfoImage.setVisibility(VISIBLE);
                } else {
                    crewInfoWaitBar.setVisibility(GONE);

                    // isImage skips reloading when the same path is already shown, for example on
                    // repeated refreshes with the same crew.
                    if (adapter != null && !crewInfoImage.isImage(crewInfo.getCarPhoto())) {
                        adapter.loadCarPhotoImage(crewInfo.getCarPhoto(), crewInfoImage, crewInfo);
                    }

                    // With subscribeLoadEnd false nothing awaits the subject, so it is left open.
                    if (!subscribeLoadEnd) {
                        return;
                    }
                }
            } else {
                if (adapter == null) {
                    return;
                }

                // GONE collapses the image when nothing else fills the card; INVISIBLE keeps its
                // layout space.
                if (shouldHideCrewInfo()) {
                    crewInfoImage.setVisibility(GONE);
                    crewInfoImage.setImageDrawable(null);
                } else {
                    crewInfoImage.setImageDrawable(null);
                    crewInfoImage.setVisibility(INVISIBLE);
                }
            }
            // Reached by the placeholder case, the real-path case with subscribeLoadEnd on, and
            // the photos-disabled case once a binder exists.
            crewInfoLoadSubject.onComplete();
        } else {
            // With no crew only the wait bar and image are cleared; the subject is not completed.
            crewInfoWaitBar.setVisibility(GONE);
            crewInfoImage.setImageDrawable(null);
        }
    }

    /**
     * Follows the car photo logic for the driver: an empty URL starts a binder fetch, a URL not
     * already shown is loaded directly, and with driver photos disabled a tinted placeholder
     * appears only if the crew has a driver name. Every non-null crew reaches the onComplete at
     * the end of the method.
     */
    private void updateDriverPhoto() {
        if (crewInfo != null) {
            if (CrewsManager.getInstance().isDriverPhotoEnabled()) {
                driverPhoto.setVisibility(VISIBLE);
                String photoUrl = crewInfo.getDriverPhoto();
                if (TextUtils.isEmpty(photoUrl)) {
                    if (adapter != null) {
                        adapter.loadDriverPhoto(driverPhoto, crewInfo, driverPhotoLoadWaitBar,
                                subscribeLoadEnd ? driverPhotoLoadSubject : null,
                                this::showDriverPhoto);
                    }
                } else {
                    if (adapter  != null && !driverPhoto.isImage(photoUrl)) {
                        adapter.loadDriverPhotoImage(driverPhoto, photoUrl, driverPhotoLoadWaitBar, crewInfo);
                        if (subscribeLoadEnd) {
                            driverPhotoLoadSubject.onComplete();
                        }
                    }
                }
            } else {
                if (TextUtils.isEmpty(crewInfo.getDriverName())) {
                    driverPhoto.setImageDrawable(null);
                    driverPhoto.setVisibility(GONE);
                } else {
                    driverPhoto.setImageDrawable(BitmapUtils.getTintedPlaceholder(CrewInfo.getDriverPhotoPlaceholder(), R.color.auth_view_user_profile_icon_color));
                    driverPhoto.setVisibility(VISIBLE);
                }
            }
            driverPhotoLoadSubject.onComplete();
        }
    }

    /**
     * Hidden when the formatted distance is empty or "0.0", the active order is prior, the crew
     * has reached the departure point, or the host is one of the history Activities.
     */
    private boolean isDistanceVisible(String distance) {
        return !TextUtils.isEmpty(distance)
                && !distance.equals("0.0")
                && this.isOrderNotPrior()
                && !OrderProvider.getInstance().isCrewReachedDeparturePoint()
                && !(getContext() instanceof RenviLorActivity)
                && !(getContext() instanceof OrdersHistoryActivity)
                && !(getContext() instanceof OrdersHistoryActivity);
    }

    /**
     * The area is enabled only when the host is none of the listed Activities and no active order
     * exists alongside a shown crew; in OrdersHistoryActivity, for example, it is disabled.
     * History hosts and auction mode also get a white background and a smaller top padding.
     */
    private void updateClickableArea() {
        boolean isClickable = (getContext() instanceof BundlesStatusActivity)
                || (getContext() instanceof RenviLorActivity)
                || (getContext() instanceof OrdersHistoryActivity);
        isClickable = isClickable || ((crewInfo != null) && (OrderProvider.getInstance().getActiveOrder() != null));

        clickableArea.setEnabled(!isClickable);

        // getDimension returns pixels as a float, truncated here to int.
        int margin = (int) getResources().getDimension(R.dimen.crew_image_margin);
        if ((getContext() instanceof OrdersHistoryActivity) || auctionMode) {
            rootView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.white));
            int scroll_margin = (int) getResources().getDimension(R.dimen.micro_margin);
            rootView.setPadding(margin, scroll_margin, margin, margin);
        } else {
            rootView.setBackgroundResource(R.drawable.crew_info_background);
            rootView.setPadding(margin, margin, margin, margin);
        }
    }

    /**
     * Joins colour, mark and model with single spaces, using empty text for nulls, e.g. "white
     * Lada Vesta"; each null part leaves an extra space.
     */
    private void updateCarDescription() {
        if (crewInfo != null) {
            final String carDesc = String.format("%1$s %2$s %3$s",
                    crewInfo.getCarColor() != null ? crewInfo.getCarColor() : "",
                    crewInfo.getCarMark() != null ? crewInfo.getCarMark() : "",
                    crewInfo.getCarModel() != null ? crewInfo.getCarModel() : "");

            if (!TextUtils.isEmpty(carDesc)) {
                // Comparing with the current text avoids posting again when the description has
                // not changed.
                if (crewMark != null && !crewMark.getText().toString().equals(carDesc)) {
                    crewMark.post(() -> showCarMark(carDesc));
                }
            } else {
                if (crewMark != null) {
                    crewMark.setText(null);
                    crewMark.setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * In auction mode the plate is blanked and the driver's cost, 0.0 when null, appears in
     * auctionPrice; otherwise the plate is set or cleared through a posted task. Any exception is
     * logged instead of thrown, so refreshContent goes on with the next steps.
     */
    private void updateCarNumber() {
        try {
            if (crewInfo != null) {
                if (auctionMode) {
                    crewNumber.setVisibility(INVISIBLE);
                    crewNumber.setText(null);

                    auctionPrice.setVisibility(VISIBLE);
                    double crewCost = crewInfo.getDriverCost() != null ? crewInfo.getDriverCost().doubleValue() : 0.0;
                    auctionPrice.setText(formatCost(crewCost));

                    return;
                }

                if (crewNumber != null && !TextUtils.isEmpty(crewInfo.getCarNumber())) {
                    crewNumber.post(this::showCarNumber);
                } else {
                    if (crewNumber == null) {
                        return;
                    }
                    crewNumber.post(this::clearCarNumber);
                }
            }
        } catch (Throwable e) {
            ErrorLogger.getInstance().logException(e);
        }
    }

    /**
     * Names are bound only through the binder; when the card collapses, all three name views are
     * set to GONE.
     */
    private void updateDriverNames() {
        if (!shouldHideCrewInfo()) {
            if (crewInfo != null && adapter != null) {
                adapter.bindDriverNames(crewInfo, driverName0, driverName1, driverName2);
            }
        } else {
            driverName0.setVisibility(GONE);
            driverName1.setVisibility(GONE);
            driverName2.setVisibility(GONE);
        }
    }

    /**
     * Visible only when favourites are enabled globally and this crew is a favourite.
     */
    private void updateFavorite() {
        if (crewInfo != null) {
            crewFavorite.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_favorite, R.color.accent));
            crewFavorite.setVisibility(CrewsManager.getInstance().isFavoritesEnabled() && crewInfo.isFavorite() ? VISIBLE : GONE);
        }
    }

    /**
     * With no crew or with destinations enabled, rating, seats and favourite are hidden and the
     * estimate's left margin is zeroed to take the freed space. Otherwise the binder fills the
     * star and rating text, then seats and favourite are updated.
     */
    private void updateRating() {
        if (crewInfo == null || JaldaToService.getInstance().areDestinationsEnabled()) {
            availableCrewRatingStar.setVisibility(GONE);
            availableCrewRating.setVisibility(GONE);
            sittingPositionValue.setVisibility(GONE);
            sittingPositionIcon.setVisibility(GONE);
            crewFavorite.setVisibility(GONE);

            ViewGroup.MarginLayoutParams estimateParams = (ViewGroup.MarginLayoutParams) crewEstimate.getLayoutParams();
            estimateParams.leftMargin = 0;
            crewEstimate.setLayoutParams(estimateParams);
            crewEstimate.requestLayout();
        } else {
            if (adapter != null) {
                adapter.bindRating(crewInfo, availableCrewRatingStar);
                adapter.bindRatingText(crewInfo, availableCrewRating);

                // Relies on refreshContent having called updatePassengerPlaces earlier, since this
                // check runs before the call below.
                if (sittingPositionIcon.getVisibility() != VISIBLE) {
                    MarginLayoutParams starParams = (MarginLayoutParams) availableCrewRatingStar.getLayoutParams();
                    starParams.leftMargin = 0;
                    availableCrewRatingStar.setLayoutParams(starParams);
                }
            }

            updatePassengerPlaces();
            updateFavorite();
        }
    }

    private void updatePassengerPlaces() {
        // A seat count of 0 or less hides both views; 4, for example, shows "x 4". Locale.US keeps
        // the digits ASCII.
        if (crewInfo != null && crewInfo.getPassengersPlaces() > 0) {
            sittingPositionIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_sitting_pos));
            sittingPositionValue.setText(String.format(Locale.US, "x %1$d", crewInfo.getPassengersPlaces()));
            sittingPositionIcon.setVisibility(VISIBLE);
            sittingPositionValue.setVisibility(VISIBLE);
        } else {
            sittingPositionIcon.setVisibility(GONE);
            sittingPositionValue.setText(null);
            sittingPositionValue.setVisibility(GONE);
        }
    }

    /**
     * Distance is shown together with the arrival time only while no crew is selected or assigned;
     * with a selected crew only the localized distance appears. isDistanceVisible checks the raw
     * formatted string, which is then parsed back and localized.
     */
    private void updateDistance() {
        if (crewInfo != null) {
            String distance = DecimalFormats.formatDistance(crewInfo.getDistance());
            if (isDistanceVisible(distance)) {
                String localizedDistance = DecimalFormats.localizeDistance(DecimalFormats.parseDistance(distance));

                String sourceTime = "";
                if(adapter != null) {
                    sourceTime = adapter.formatSourceTime(crewInfo);
                }

                if (!hasSelectedCrewOrOrder()) {
                    crewEstimate.setText(String.format("%1$s %2$s", localizedDistance, sourceTime));
                } else {
                    crewEstimate.setText(localizedDistance);
                }
                crewEstimate.setVisibility(VISIBLE);
            } else {
                crewEstimate.setText(null);
                crewEstimate.setVisibility(INVISIBLE);
            }
        }
    }


    /**
     * Runs after updateClickableArea in refreshContent and, in auction mode, replaces its padding
     * with one that has no top padding.
     */
    private void updateRootPadding() {
        if (auctionMode) {
            int paddingSize = (int) getResources().getDimension(R.dimen.nano_margin);
            rootView.setPadding(paddingSize, 0, paddingSize, paddingSize);
        }
    }

    private void setSpaceVisible(boolean visible) {
        crewInfoSpace.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Cloning and then applying the set keeps every other constraint in the layout as it was.
     */
    private void updateConstraints() {
        ConstraintLayout rootView = (ConstraintLayout) this.rootView;

        ConstraintSet set = new ConstraintSet();
        set.clone(rootView);
        // end of the car mark is attached to the start of the price or the car number
        if (auctionMode) {
            set.connect(R.id.crew_mark, ConstraintSet.END, R.id.auction_price, ConstraintSet.START);
        } else {
            set.connect(R.id.crew_mark, ConstraintSet.END, R.id.crew_number, ConstraintSet.START);
        }
        set.applyTo(rootView);
    }

    /**
     * Order matters: updatePassengerPlaces runs before updateRating reads the seat icon's
     * visibility, and updateRootPadding follows updateClickableArea so that it can override the
     * padding. A null crew only clears Glide's memory cache.
     */
    @Override
    public void refreshContent() {
        if (crewInfo != null) {
            updateConstraints();
            updateCarDescription();
            updateCarNumber();
            updateDriverNames();
            updateDriverPhoto();
            updateCarPhoto();
            updateClickableArea();
            updatePassengerPlaces();
            updateRating();
            updateDistance();
            // The spacer appears only when the card collapses and auction mode is off.
            setSpaceVisible(shouldHideCrewInfo() && !auctionMode);
            updateRootPadding();
        } else {
            Glide.get(TaxophoneApplication.instance()).clearMemory();
        }
    }

    /**
     * Maps a status string to display text; null and unrecognised statuses return null. For
     * "crew_assigned", and "in_queue" with route timing, the cost argument is the format pattern,
     * filled with an elapsed-time prefix (empty under one minute) and the time left.
     */
    public String getOrderStatusText(String status, CreatedOrder activeOrder, String cost) {
        if (status == null) {
            return null;
        }

        switch (status) {
            case "new": {
                // When isApiVersionOk is false, the choice depends on whether a crew was
                // suggested.
                if(OrderProvider.getInstance().isApiVersionOk()){
                    if (activeOrder != null && activeOrder.isPrior()) {
                        return getContext().getString(R.string.pre_order_accepted_message, OrderDateUtils.formatOrderTime(activeOrder, true));
                    } else {
                        if (activeOrder != null && activeOrder.getAssignedCrew() != null) {
                            return getContext().getString(R.string.available_crews_status_checking_availability);
                        } else {
                            return getResources().getString(R.string.order_list_state_auto_search);
                        }
                    }
                } else {
                    if(OrderProvider.getInstance().isCrewSuggested()){
                        return getResources().getString(R.string.suggested_crew_msg);
                    } else {
                        return getResources().getString(R.string.order_list_state_auto_search);
                    }
                }
            }
            case "waiting_confirm":
            case "driver_refused": {
                return getContext().getString(R.string.available_crews_status_checking_availability);
            }
            case "crew_assigned": {
                if (activeOrder != null) {
                    return String.format(cost,
                            activeOrder.isTimeLeftBeforeArrivalLessThenMinute() ? "" :
                                    getContext().getString(R.string.available_crews_status_elapsed_time),
                            activeOrder.getTimeLeftBeforeArrival());
                }
                // Without an active order there is no time left to show, so the arrived text is
                // returned.
                return getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
            }
            case "moving_to_source_address": {
                return getContext().getString(R.string.on_order_status_moving_to_source_address);
            }
            case "in_queue": {
                if (activeOrder != null) {
                    if (activeOrder.isSourceTimeCalculatedByRoute()) {
                        return String.format(cost,
                                activeOrder.isTimeLeftBeforeArrivalLessThenMinute() ? "" :
                                        getContext().getString(R.string.available_crews_status_elapsed_time),
                                activeOrder.getTimeLeftBeforeArrivalInQueue());
                    } else {
                        return getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                    }
                } else {
                    return getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                }
            }
            case "crew_at_place": {
                return getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
            }
            case "client_inside": {
                return getContext().getString(R.string.available_crews_status_on_the_way);
            }
        }

        return null;
    }

    /**
     * Only the first call creates the binder; later calls keep the first container, so disposeLoad
     * disposes that one.
     */
    public void initAdapter(CompositeDisposable _disposable) {
        if (adapter == null) {
            disposable = _disposable;
            adapter = new CrewInfoAdapter.CrewInfoBinder(_disposable, getContext());
        }
    }

    /**
     * True only when all three names and both photos are GONE; an INVISIBLE view counts as shown.
     */
    public boolean isAllCrewViewsHidden(){
        return driverName0.getVisibility() == GONE && driverName1.getVisibility() == GONE && driverName2.getVisibility() == GONE
                && driverPhoto.getVisibility() == GONE && crewInfoImage.getVisibility() == GONE;
    }

    /**
     * Callers holding a Completable from before this call keep waiting on the old subjects.
     */
    public void resetLoadSubjects() {
        driverPhotoLoadSubject = BehaviorSubject.create();
        crewInfoLoadSubject = BehaviorSubject.create();
    }

    /**
     * A disposed CompositeDisposable disposes anything added to it later right away, so loads that
     * go through it stop working.
     */
    public void disposeLoad() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public CrewInfo getAvailableCrew() {
        return crewInfo;
    }

    /**
     * Completes once both subjects complete, and errors if either errors; ignoreElements drops any
     * items they emit.
     */
    public Completable getCrewInfoLoadSubject() {
        return Completable.mergeArray(
                this.driverPhotoLoadSubject.ignoreElements(),
                this.crewInfoLoadSubject.ignoreElements()
        );
    }

    /**
     * The flag is read only during refreshContent, so set it before setAvailableCrew.
     */
    public void setAuctionMode(boolean _state) {
        auctionMode = _state;
    }

    /**
     * Passing null clears Glide's memory cache instead of updating the views.
     */
    public void setAvailableCrew(CrewInfo crew) {
        crewInfo = crew;
        refreshContent();
    }
}
