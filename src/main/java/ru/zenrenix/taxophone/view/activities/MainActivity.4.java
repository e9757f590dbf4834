package ru.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import auth.AuthManager;
import clientinfo.ClientInfoManager;
import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;
import dialogs.AddressSelectListener;
import dialogs.ErrorDialog;
import dialogs.SuggestView;
import errors.RequestExceptions;
import g8.v_2;
import g9.b_2;
import java.util.List;
import java.util.concurrent.TimeUnit;
import location.CityResolver;
import app.logging.Logger2;
import app.map.marker.MapViewFactory;
import app.map.model.AddressFocus;
import app.map.model.OrderScreen;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import app.crew.RoadEventsManager;
import route.RouteManager;
import app.transport.special.JaldaToService;
import ui.BaseView;
import tellato.VtmSelector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

public class MainActivity extends OrderChecksActivity implements MainMenuView2.MainMenuActions, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, AddressSelectListener.Listener, BaseView, SuggestView.Listener, ErrorDialog.Listener, CrewTypesSwitch.SwitchListener {

    private final j8.a_2 disposables5 = new j8.a_2();

    private j8.b_2 addressSubscription;
    private j8.b_2 crewsDisposable;

    private FrameLayout mapViewContainer;

    //region VIEWS
    private PinView pinView;

    private View waitProgressShadow;

    private ProgressBar progressBar;

    private TextView costText;

    private TextView costHintText;

    private MapViewBase mapView;

    private MapViewTouchableLayer mapTouchLayer;

    private CrewTypesSwitch crewTypesSwitch;

    private Button actionButton;

    private TextView availableCrewsCountText;

    private ConstraintLayout bottomLayout;

    MainMenuView2 mainMenu;

    private ConstraintLayout bonusesButton;
    //endregion

    private boolean cityCirclePending;
    private boolean cityCircleShown;
    private boolean backPressed;
    // Флаг необходимости обновления главного меню после загрузки списка
    private boolean needsMainMenuRefresh;
    private boolean extraModeEnabled;
    private Runnable deferredPaymentAction;
    private Runnable delayedAction;
    private final b_2 crewTypeSubject = b_2.j0();
    private boolean pinAwaitingSettle;

    /**
     * The field is set to null after the call, so a repeated cancel is a no-op.
     */
    private void cancelAddressSubscription() {
        if (addressSubscription != null) {
            addressSubscription.f();
            addressSubscription = null;
        }
    }

    private void bindCrewTypesSwitch() {
        crewTypesSwitch = findViewById(R.id.crew_types_switch);
        crewTypesSwitch.setListener(this);
    }

    /**
     * Инициализация основной карты
     */
    private void initMap() {
        mapView = new MapViewFactory().create(this, this);

        if (mapView != null) {
            if (shouldUseCurrentLocation()) {
                Location location = CityResolver.getInstance().getLastLocation();
                // A zero latitude or longitude is treated as no fix, so the map keeps its default
                // start position. Points exactly on the equator or the prime meridian are skipped
                // as well.
                if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
                    MapGeoPosition mapGeoPosition = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                    mapView.setMapInitialPosition(mapGeoPosition);
                }
            }

            FrameLayout parent = findViewById(R.id.main_activity_map_view_container);
            // The container is emptied before attaching, so calling initMap again replaces the map
            // instead of stacking a second one.
            parent.removeAllViews();

            attachFragmentView(R.id.main_activity_map_view_container, mapView);
            mapView.refresh();
        }

    }

    private void initMapViews() {
        mapViewContainer = findViewById(R.id.main_activity_map_view_container);

        mapTouchLayer.setListener(this);
        mapTouchLayer.setMapUserInteractionEnabled(true);

        boolean longPressEnabled = RoadEventsManager.getInstance().isEnabled();
        mapTouchLayer.setLongPressable(longPressEnabled);
    }

    private void initMainMenu() {
        mainMenu = new MainMenuView2(this);
        mainMenu.setNeedToMeasureView(true);
        mainMenu.setListener(this);
    }

    private void initWaitProgress() {
        waitProgressShadow = findViewById(R.id.wait_progress_shadow);
        progressBar = findViewById(R.id.wait_progress_transfer_progress);
        costText = findViewById(R.id.wait_progress_transfer_progress_title);
        costHintText = findViewById(R.id.wait_progress_transfer_progress_msg);
    }

    private void cancelPositionSubscription() {
        if (crewsDisposable != null) {
            crewsDisposable.f();
            crewsDisposable = null;
        }
    }

    /**
     * Ждёт первой разметки экрана, затем передаёт меню высоту экрана и выполняет отложенное действие
     */
    private void addLayoutListener() {
        final View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first call, so the body runs once per
                // addLayoutListener call, even though global layout fires again on every relayout.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int screenHeight = contentView.getHeight();

                // backPressed is set on the first layout pass, before the deferred action runs and
                // before the menu gets its height.
                backPressed = true;
                if (deferredPaymentAction != null) {
                    // The deferred action is posted to the main looper rather than run inline, so
                    // it runs after this layout callback returns. The field is cleared right away
                    // so a later pass cannot post it a second time.
                    new Handler(Looper.getMainLooper()).post(deferredPaymentAction);
                    deferredPaymentAction = null;
                }
                // On the first layout the menu may still be null; in that case the measured height
                // is dropped and is not replayed later.
                if (mainMenu != null)
                    mainMenu.setScreenHeight(screenHeight);

            }
        });
    }

    /**
     * Устанавливает нижний отступ для нижнего лэйаута
     * @param margin - отступ
     */
    private void setBottomMargin(int margin) {
        // The cast assumes the parent gives margin layout params; a null result skips the update.
        ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams());
        if (layoutParams != null) {
            layoutParams.bottomMargin = margin;
            bottomLayout.setLayoutParams(layoutParams);
            bottomLayout.requestLayout();
        }
    }

    /**
     * Проверяет, можно ли показывать машины
     * @return - вернет true, если при создании заказа показ машин не запрещен
     */
    private boolean canShowCrews() {
        // Crews are shown only if display is enabled and no auction order is available.
        return OrderProvider.getInstance().isCrewsDisplayEnabled() && !isAuctionOrderAvailable();
    }

    private static boolean shouldRetryAfterError(MainActivity activity, Throwable t) {
        return activity.shouldRetryRequest(t);
    }

    /**
     * Загружает последний сохранённый адрес, предварительно очистив кэш адресов
     */
    private void loadLastAddress() {
        // currentTime() is read before the cache is cleared, so the id survives the clear. A value
        // of 0 or less means there is nothing to restore.
        long lastAddress = SavedAddressesProvider.getInstance().currentTime();
        SavedAddressesProvider.getInstance().clearAddressCache();

        // History is not restored while special transport is active or ordering is unavailable,
        // even if an id exists.
        boolean isOrderListAvailable = OrderProvider.getInstance().isOrderingAvailable() && !JaldaToService.getInstance().isActive();

        if (lastAddress > 0 && isOrderListAvailable) {
            j8.b_2 disposable = SavedAddressesProvider.getInstance()
                    .loadAddressById(lastAddress)
                    .C(f9.a_2.b())
                    .t(i8.a_2.a())
                    .e(1_000, TimeUnit.MILLISECONDS)
                    .A(b -> {
                        onHistoryAddressHandler(this, (HistoryAddress) b);
                    }, b -> Logger2.getInstance().logException((Throwable) b));

            disposables5.c(disposable);
        }
    }

    private void setAvailableCrewsMargin(int bottom) {
        // The margin is not changed while crews are hidden, so the button keeps its last
        // constraint.
        if (!canShowCrews()) {
            return;
        }

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.setMargin(R.id.show_available_crews_button, ConstraintSet.BOTTOM, bottom);
        constraintSet.applyTo(rootLayout);
    }

    private void updateAvailableCrewsCount() {
        if (canShowCrews()) {
            List crews = CrewsManager.getInstance().getCrews();
            if (crews != null) {

                // With exactly one crew type that is hidden, the count shows only filtered crews,
                // while padding below still uses the unfiltered size.
                if (isSingleHiddenCrewType()) {
                    List filteredCrews = filterCrewsByType(crews);
                    availableCrewsCountText.setText(String.valueOf(filteredCrews.size()));
                } else {
                    availableCrewsCountText.setText(String.valueOf(crews.size()));
                }

                int sizeInPixels;
                // Counts under 10 (one digit) get the smaller padding; 10 and above use
                // micro_margin.
                if (crews.size() < 10) {
                    sizeInPixels = (int) getResources().getDimension(R.dimen.smallest_margin);
                } else {
                    sizeInPixels = (int) getResources().getDimension(R.dimen.micro_margin);
                }

                availableCrewsCountText.setPadding(sizeInPixels, 0, sizeInPixels, 0);

            } else {
                // A null crew list is shown as "0" rather than leaving the old count.
                availableCrewsCountText.setText("0");
            }
        }
    }

    private void onCodeResult(CodeResponse code) {
        if (code != null) {
            // Only "referral" and "promo" kinds stop auth sync and reset request state; other
            // kinds and a null response are ignored.
            if (code.getKind().equals("referral") || code.getKind().equals("promo")) {
                AuthManager.getInstance().stopSync();
                clearRequestState();
                handleCodeKind(code.getKind());
            }
        }
    }

    /**
     * Устанавливает видимость блока бонусов в зависимости от статуса авторизации
     */
    private void updateBonusVisibility() {
        if (bonusesButton != null) {
            int visibility = AuthManager.getInstance().hasToken() ? View.VISIBLE : View.GONE;
            bonusesButton.setVisibility(visibility);
        }
    }

    /**
     * Обновляет блок бонусов в зависимости от статуса бонусов
     */
    private void updateBonusesBlock() {
        if (bonusesButton == null) return;

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        final boolean isBonusAvailable = isBonusAvailable();
        // When bonuses are unavailable, the block fades out and none of its child views are
        // updated.
        if (!isBonusAvailable) {
            ViewTransitions.fadeVisibility(bonusesButton, false, null);
            return;
        }

        ViewTransitions.fadeVisibility(bonusesButton, true, null);

        View cell = bonusesButton.findViewById(R.id.bonuses_clickable);
        TaxophoneSwitchView switchView = bonusesButton.findViewById(R.id.taxophone_checkbox_switch);
        View back = bonusesButton.findViewById(R.id.bonuses_back);

        // With no client info the bonus value shown is 0.0.
        double bonusValue = clientInfo != null ? clientInfo.getBonusValue() : 0.0;
        TextView bonusesTitle = bonusesButton.findViewById(R.id.bonuses_title);
        // setFirstBaselineToTopHeight exists only from API 28 (P), hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusesTitle.setFirstBaselineToTopHeight(0);
        }

        cell.setOnClickListener(this::openBonusSelect);
        PaymentController paymentController = PaymentController.getInstance();
        // Bonuses are locked (switch and back not clickable, icon greyed) only when use-bonus-left
        // is on and the remaining bonus covers the full bonus value. Otherwise the user can toggle
        // them.
        if (clientInfo != null && clientInfo.useBonusLeft() &&
                clientInfo.getBonusLeft() >= clientInfo.getBonusValue()){
            switchView.setEnabled(false);
            switchView.setClickable(false);
            back.setEnabled(false);
            back.setClickable(false);
            updateBonusIcon(false);

            // The listener is removed in the locked branch so a stale handler from an earlier
            // unlocked call cannot change payment.
            switchView.setOnCheckedChangeListener(null);
            if (clientInfo.isTaxophoneCanViewBalance()) {
                bonusesTitle.setText(String.format(paymentController.getBonusFormat(), bonusValue));
                bonusesTitle.setVisibility(View.VISIBLE);
            } else {
                bonusesTitle.setText(null);
                bonusesTitle.setVisibility(View.GONE);
            }
            setBonusesLayoutMode(true);
        }
        else {
            switchView.setEnabled(true);
            switchView.setClickable(true);
            back.setEnabled(true);
            back.setClickable(true);
            updateBonusIcon(true);

            if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
                bonusesTitle.setText(String.format(paymentController.getBonusFormat(), bonusValue));
                bonusesTitle.setVisibility(View.VISIBLE);
            } else {
                bonusesTitle.setText(null);
                bonusesTitle.setVisibility(View.GONE);
            }
            // The checked state is set before the listener is attached, so syncing the UI does not
            // fire applyBonusSwitch.
            switchView.setChecked(isBonusUsed());
            switchView.setOnCheckedChangeListener(isChecked -> {
                applyBonusSwitch(paymentController, isChecked);
            });
            setBonusesLayoutMode(false);
        }
    }

    /**
     * true pins the clickable cell's end to the button's end; false stops it at the barrier with
     * the smallest_margin gap.
     */
    private void setBonusesLayoutMode(boolean isConstraintEnd) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(bonusesButton);
        if (isConstraintEnd) {
            constraintSet.connect(R.id.bonuses_clickable, ConstraintSet.END,
                               R.id.bonuses_button, ConstraintSet.END, 0);
        } else {
            constraintSet.connect(R.id.bonuses_clickable, ConstraintSet.END,
                               R.id.barrier, ConstraintSet.START,
                               (int) getResources().getDimension(R.dimen.smallest_margin));
        }
        constraintSet.applyTo(bonusesButton);
        bonusesButton.requestLayout();
    }

    private void updateBonusIcon(boolean clickable) {
        if (bonusesButton != null) {
            final TextView bonusesTitle = bonusesButton.findViewById(R.id.bonuses_title);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                bonusesTitle.setFirstBaselineToTopHeight(0);
            }
            final ImageView icon = bonusesButton.findViewById(R.id.bonus_icon);

            int colorId;

            if (clickable) {
                icon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus_main, R.color.accent));
                colorId = R.color.vtm_info_text_color;
            } else {
                icon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus_main, R.color.order_history_header_text_color));
                colorId = R.color.order_history_header_text_color;
            }

            bonusesTitle.setTextColor(ContextCompat.getColor(this, colorId));
        }
    }

    private void updateCrewTypesSwitch() {
        if (!AuthManager.getInstance().hasToken()) {
            crewTypesSwitch.setVisibility(View.GONE);
            return;
        }

        CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        boolean spec = crewTypesCache.hasSpecialTypes() && isSpecialSelectable();
        boolean bus = clientInfo != null && clientInfo.isUseRouteTransport();
        boolean usual = crewTypesCache.isUsualTypesVisible();

        int count = 0;
        if (spec) count++;
        if (bus) count++;
        if (usual) count++;
        // The switch is shown only when at least two of the three modes (special, bus, usual) are
        // available. One mode alone gives nothing to switch between.
        if (count < 2) {
            crewTypesSwitch.setVisibility(View.GONE);
            return;
        }

        // Selection and the three mode flags are all set before refresh() so the switch redraws
        // once with a consistent state.
        crewTypesSwitch.setSelection(getCrewTypesSwitchMode());
        crewTypesSwitch.setShowSpec(spec);
        crewTypesSwitch.setShowBus(bus);
        crewTypesSwitch.setShowUsual(usual);
        crewTypesSwitch.setVisibility(View.VISIBLE);
        crewTypesSwitch.refresh();
    }

    private void subscribeToCrewTypeChanges() {
        // Crew type changes are debounced for 750 ms, so a quick run of toggles leads to one
        // handler call with the last value. The handler work is scheduled onto the i8 scheduler.
        j8.b_2 disposable = crewTypeSubject.n(750, TimeUnit.MILLISECONDS)
                .a0(f9.a_2.b())
                .S(i8.a_2.a())
                .W(value -> onCrewTypeChangedHandler(this, (Boolean) value));
        // Adding the subscription to disposables5 ties its lifetime to that container instead of a
        // separate field.
        disposables5.c(disposable);
    }

    private kb.a_2 subscribeWithTimeout(g8.f_2 flowable) {
        // Timeout errors go through retryOnTimeoutError. The 3,000 ms value is the second stage
        // applied after that.
        return flowable.C(t -> retryOnTimeoutError(this, (Throwable) t))
                       .q(3_000, TimeUnit.MILLISECONDS);
    }

    public static g8.n_2 createCrewsSource(RouteManager routeManager, List list) {
        return createCrewsObservable(routeManager, list);
    }

    public static void routeErrorHandler(MainActivity activity, Throwable t) {
        activity.onRouteLoadError(t);
    }

    private void moveToDeparture(MapGeoPosition departurePoint) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.moveTo(departurePoint, false);
        }

        if (mainMenu != null) {
            mainMenu.setExpanded(false);
        }
    }

    public static void preliminaryInfoHandler(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfo(info);
    }

    private void setupReferralButton() {
        actionButton.setText(R.string.fragment_referral_code_checked_button);
        actionButton.setVisibility(View.GONE);

        actionButton.setOnClickListener(this::onOrderButtonClick);
    }

    public static void onRouteCalculatingError(Throwable t) {
        handleCalculationError(t);
    }

    private void onListReceived(List list) {
        refreshRoute();
        refreshMap();
        needsMainMenuRefresh = true;
    }

    /**
     * The menu reloads only once per received list: onListReceived sets the flag and this method
     * clears it. refreshPanels runs on every change.
     */
    private void onListChanged(List list) {
        if (mainMenu != null && needsMainMenuRefresh) {
            needsMainMenuRefresh = false;
            mainMenu.reload();
        }
        refreshPanels();
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    public static void onCrewSelectedHandler(MainActivity activity, Boolean isSelected) {
        activity.onCrewSelected(isSelected);
    }

    private void selectAddressType(AddressFocus where) {
        MapGeoPosition[] mapsDepartureMetadata = OrderProvider.getInstance().getRoutePositions();

        if (mapView != null) {
            // When route positions exist, the map zooms to the whole route instead of focusing the
            // single address.
            if (mapsDepartureMetadata != null && mapsDepartureMetadata.length > 0) {
               mapView.zoomToRoute();
            } else {
                mapView.moveToAddressType(where);
            }
        }
    }

    private void moveToDepartureLocation(MapGeoPosition position) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.moveTo(position, false);
        }
    }

    private void tryPinPosition(AddressBeforeCreating b) {
        // The pin drops only when all of these hold at once: a settle is pending, pin animation is
        // enabled, and an order is in progress. Any other state leaves the pin lifted.
        if (!pinAwaitingSettle || !OrderProvider.getInstance().isPinAnimationEnabled() || !isOrderInProgress()) {
            return;
        }
        // An address without coordinates keeps the pin lifted and leaves pinAwaitingSettle set, so
        // a later address with coordinates can still drop it.
        if (pinView == null || !pinView.isLifted() || b == null || !b.withCoordinates()) {
            return;
        }

        // The flag is cleared before drop() so a second address arriving during the animation does
        // not start another drop.
        pinAwaitingSettle = false;
        pinView.drop(this::onPinReady);
    }

    /**
     * Проверяет, что доступен ровно один тип экипажа и он скрыт
     */
    private boolean isSingleHiddenCrewType() {
        // Returns false when the list is missing, has other than one entry, or that entry is null.
        ListCrewTypes crewTypes = CrewTypesCache.getInstance().getListCrewTypes();

        boolean hasSingleHiddenCrewType = false;
        if (crewTypes != null) {
            List<CrewType> crewTypesList = crewTypes.getCrewTypes();
            if (crewTypesList != null && crewTypesList.size() == 1) {
                CrewType crewType = crewTypesList.get(0);
                if (crewType != null) {
                    hasSingleHiddenCrewType = crewType.isHidden();
                }
            }
        }

        return hasSingleHiddenCrewType;
    }

    private void setupPin() {
        pinView.setPoint(0);
        pinView.setOnClickListener(this::onMapButtonClick);
    }

    //region РАБОТА С МАРКЕРОМ

    private void onAddressSelected(String address) {
        if (mainMenu != null) {
            mainMenu.updateAddresses();
        }
    }

    private void setNothingSelectedState() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.moveToAddressType(AddressFocus.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    private void setArrivalSelectingMode() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.ARRIVAL);
            mapView.moveToAddressType(AddressFocus.ARRIVAL);
        }

        if (pinView != null) {
            // Point 1 marks arrival; 0 marks departure in the other modes.
            pinView.setPoint(1);
        }
    }

    private void moveToCityCircle() {
        CityInfo w = VtmSelector.getInstance().getCityInfo();
        if (w == null) {
            return;
        }

        CityInfo.CityCircle cityCircle = w.getCityCircle();
        if (cityCircle == null || !cityCircle.isEnabled()) {
            return;
        }

        final MapGeoPosition position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
        // Showing the city circle disables location following, so the map is not pulled back to
        // the device's position.
        if (cityCirclePending || isCityCircleValid()) {
            cityCircleShown = true;

            CityResolver.getInstance().setFollowingEnabled(false);

            geocodeCurrentPosition(position);
        }
    }

    private void moveMapToPosition(MapGeoPosition position, boolean shouldGeocode, Location cachedFix) {
        if (position != null) {
            // With no position, nothing moves and a cached fix is not shown.
            mapView.setCanGeocodeFromCurrentPosition(shouldGeocode);
            mapView.moveTo(position, true);

            if (cachedFix != null) {
                mapView.showLocation(cachedFix);
            }
        }
    }

    private void onPinReady() {
        pinView.refresh();
    }
    //endregion

    private void onTimeZoneChanged(TaxophoneTimeZone zone) {
        if (mainMenu != null) {
            mainMenu.updateTime();
        }
    }

    private static v_2 extractOrderBundle(RouteManager routeManager, List list) {
        return routeManager.getCostRequest();
    }

    public static v_2 orderBundleHandler(JaldaToService service, CreateOrderBundleResponse response) {
        return subscribeOrderBundle(service, response);
    }

    private boolean canUseGooglePay() {
        return PaymentController.getInstance().getPaymentType().useGooglePay() &&
                !PaymentController.getInstance().getPaymentType().useBonus() &&
                !PaymentController.getInstance().isPaymentBlocked() &&
                OrderProvider.getInstance().isOrderingAvailable() &&
                OrderProvider.getInstance().isPaymentAvailable();
    }

    private void updateBottomLayout() {
        if (bottomLayout == null) {
            return;
        }
        boolean useBottomLayout = isOrderInProgress() ||
                                  isMainMenuShown() ||
                    OrderProvider.getInstance().isBottomPanelRequired();

        if (!useBottomLayout) {
            // A hidden bottom layout stays INVISIBLE while the order panel is visible, so it still
            // takes up space; otherwise it is GONE.
            int finalMode = isOrderPanelVisible() ? View.INVISIBLE : View.GONE;
            bottomLayout.setVisibility(finalMode);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setBusSelectedState() {
        if (mainMenu != null){
            mainMenu.setDisplayingType(OrderScreen.BUS_SELECTED);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.moveToAddressType(AddressFocus.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
            // In bus mode the pin is reset to departure and also hidden. Other modes do not set it
            // visible again here.
            pinView.setVisibility(View.GONE);
        }
    }

    private void setDepartureSelectingMode() {
        if (mainMenu != null){
            mainMenu.setDisplayingType(OrderScreen.SELECTING_DEPARTURE_ADDRESS);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.moveToAddressType(AddressFocus.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    private void moveMapTo(MapGeoPosition mapGeoPosition) {
        // Positions without coordinates are ignored, so the map stays where it is.
        if (mapView != null && mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
            mapView.moveTo(mapGeoPosition, true);
        }
    }

    private void onOrderCreationError(Throwable exception) {
        hideWaitProgress();
        // Only NoMailException gets the mail-specific dialog; every other failure shows the
        // generic request error.
        ErrorDialog.ErrorType type = exception instanceof RequestExceptions.NoMailException
                ? ErrorDialog.ErrorType.NO_MAIL_ERROR : ErrorDialog.ErrorType.REQUEST_ERROR;
        ErrorDialog fragment = new ErrorDialog(type);
        fragment.setCallback(this);
        fragment.show(getSupportFragmentManager(), null, this);

        Logger2.getInstance().logException(exception);
    }

    private boolean isPermissionRequestNeeded() {
        // This holds the device's SDK level, not the app's target SDK, so every branch below
        // depends on the device.
        int targetSdk = Build.VERSION.SDK_INT;
        boolean fineLocationGranted =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0;
        boolean coarseLocationGranted =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0;

        // До Android 13 проверяются разрешения на запись и чтение хранилища
        boolean writeStorageGranted = targetSdk >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        boolean readStorageGranted = targetSdk >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;

        // Below TIRAMISU this check always counts as granted, so it can only fail on API 33 and
        // later.
        boolean readMediaGranted = targetSdk < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;

        // The result is (incomplete form AND any location or storage permission missing) OR the
        // media check failing; the media check stands outside the form condition because && binds
        // tighter than ||.
        return isOrderFormIncomplete()
                && (!fineLocationGranted || !coarseLocationGranted || !writeStorageGranted || !readStorageGranted)
                || !readMediaGranted;
    }
}
