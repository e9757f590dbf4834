package ru.zenrenix.taxophone.view.activities;

import analytics.AnalyticsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import app.crew.RoadEventsManager;
import app.crews.CrewsManager;
import app.customization.CustomizationCache;
import app.format.BearingCalculator;
import app.format.CollectionUtils;
import app.format.NumberUtils;
import app.format.PhoneUtils;
import app.format.ScreenUtils;
import app.format.UrlOpener;
import app.location.MapSettings;
import app.logging.Logger2;
import app.map.marker.MapViewFactory;
import app.map.model.AddressFocus;
import app.map.model.MapLayer;
import app.map.model.MapMarkerDescriptor;
import app.map.model.OrderScreen;
import app.map.model.OrderStep;
import app.map.model.TimedMarker;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import app.promotion.PromotionFacade;
import requirements.RequirementsRepository;
import app.tracking.CrewTypesCache;
import app.transport.special.JaldaToService;
import auth.AuthManager;
import city.CityResolver;
import clientinfo.ClientInfoManager;
import app.garlavex.VtmSelectionStore;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.Permission;
import common.CityDialogText;
import company.TaxiCompanyProvider;
import guides.GuideState;
import callbacks.NetworkErrorCallback;
import contracts.BaseView;
import dialogs.AddressSelectListener;
import dialogs.ConfirmDialog;
import dialogs.OrderListener;
import dialogs.InsufficientFundsDialog;
import dialogs.AttributeErrorDialog;
import dialogs.OrderListener;
import dialogs.RoadEventDialog;
import dialogs.SuggestView;
import errors.RequestExceptions;
import events.AddressEventSubject;
import app.geo.CityGeoUtils;
import geocoding.ResultFilter;
import geocoding.TextNormalizer;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import launch.LaunchState;
import location.LocationProvider;
import logging.AppLogger;
import logging.ErrorLogger;
import news.NewsManager;
import org.reactivestreams.Publisher;
import push.PushProvider;
import routes.RouteManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypeUtils;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import schedule.BusinessHours;
import screens.ScreenIds;
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper;
import settings.AppSettings;
import startup.InitialDataLoader;
import util.stats.ReferralInfo;
import tellato.VtmSelector;
import ordertime.TimeProvider;

@SuppressWarnings("deprecation")
public class MainActivity
        extends OrderChecksActivity
        implements MainMenuView2.MainMenuActions, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, AddressSelectListener.Listener, BaseView, SuggestView.Listener, OrderListener.Listener, CrewTypesSwitch.SwitchListener, NetworkErrorCallback {

    /**
     * Static, so it outlives a single instance: startMainActivity sets it to false, while
     * startMainActivityRestart and startWithRoute set it to true. onNewIntent reads it and, when
     * true, puts the menu back to NOTHING_SELECTED; nothing here clears it after that read, so
     * every later new intent resets the menu until startMainActivity runs again.
     */
    private static boolean restartPending;
    /**
     * Route handed over between launches. startWithRoute and applyRouteInfo(RouteSuggestException)
     * store it, onResume switches the crew types switch to bus while it is set, and
     * applyRouteInfo() applies it from onNewIntent and then clears it, so one stored route is
     * applied at most once.
     */
    private static RouteInfo lastRouteInfo;

    /**
     * Set to true by the first call of showCityChangeDialog, even when that call then returns
     * early because a city is null; nothing in this class sets it back, so the city change dialog
     * is offered at most once per activity instance.
     */
    private boolean cityDialogShown;
    private ProgressBar progressBar;
    private MapViewBase mapView;
    private TextView costText;
    private MapViewTouchableLayer mapTouchLayer;
    private TextView costHintText;
    /**
     * Package-private; created by initMainMenu during onCreate and attached to the screen only by
     * setupScreen. Most callbacks null-check it before use.
     */
    MainMenuView2 mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    private FrameLayout mapViewContainer;
    private ConstraintLayout bottomLayout;
    private View ordersButton;
    private CrewType currentCrewType;
    private TextView ordersCountView;
    private Handler menuHandler;
    private Runnable menuRunnable;
    /**
     * True between onResume and onPause; onPause clears it only inside its mapView null check.
     * refreshMapWhileResumed reads it, so map geocoding is switched on only for a resumed screen.
     */
    private boolean isResumed;
    private ConstraintLayout currentLocationButton;
    private boolean addressMissing;

    //region VIEWS
    private PinView pinView;
    // Флаг необходимости обновления главного меню после загрузки списка
    private boolean needsMainMenuRefresh;
    /**
     * The geocoding finish button. setupReferralButton hides it and makes its click call
     * refreshMainScreen, onSavedAddressSelected fades it in, showMainScreen fades it out, and
     * onGeocodingStarted disables it until onMapLoaded enables it again.
     */
    private Button actionButton;
    private Disposable connectionDisposable;
    private SuggestView suggestView;
    private View currentLocationClickable;
    private ImageView currentLocationIcon;
    /**
     * Together with delayRunnable, the delayed search that onMapTouched posts 500 ms ahead on the
     * pre-screen; cancelPendingRunnable removes that runnable and nulls both fields, and many
     * state changes call it.
     */
    private Handler delayHandler;
    private Runnable delayRunnable;
    /**
     * Keeps showSpTransUnavailableDialog to one dialog at a time: raised when the dialog shows,
     * cleared by its try-again action (onRepeatRequested) and by its cancel listener
     * (clearOrderUpdateFlag).
     */
    private boolean alertShown;
    /**
     * Armed by onPause and, when the uncreated order has a departure address, by onResume;
     * tryPinPosition consumes it once to show the pin address again after a pause, and only when
     * all of its other guards pass as well.
     */
    private boolean pinAwaitingSettle;
    /**
     * Set to true by the one-shot global layout listener that addLayoutListener installs;
     * updateMapControlsIfNeeded reads and clears it, so that method updates the map controls once
     * after each first layout even without an active map selection.
     */
    private boolean backPressed;
    /**
     * Holds whichever cost work is current: the subscription from loadPreliminaryInfo(long) or the
     * interval from startCostRefreshTimer. null means none is held; requestCostUpdate disposes and
     * replaces it, onResume starts a cost load only while it is null, and onDestroy nulls it after
     * disposables.dispose().
     */
    private Disposable costRefreshDisposable;
    /**
     * The road event subscription made by loadCrews; while it is non-null, loadCrews does not
     * subscribe again. cancelPositionSubscription disposes and nulls it, which is how reloadCrews,
     * handleInitialLocation and onPause allow a fresh subscription later.
     */
    private Disposable crewsDisposable;
    /**
     * Debounced address-change subscription created in each onResume and disposed by
     * cancelAddressSubscription in onPause. Unlike most subscriptions it never goes into
     * disposables, so onPause is what ends it.
     */
    private Disposable addressSubscription;
    /**
     * The online crew list subscription from subscribeToCrewList, which subscribes only while this
     * is null; disposeSubscriptions disposes it and sets it back to null.
     */
    private Disposable listSubscription;
    /**
     * With longPressRunnable, the pin restore that onMapTouch posts 1750 ms after a finger lifts
     * or a gesture is cancelled. The next touch down removes it, the next release or cancel and
     * onPause remove it and null both fields, and the pin reset callbacks null both fields when
     * they run.
     */
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    /**
     * The 500 ms timer from startAutoOrder that calls hideBottomPanel; disposeAutoOrder and
     * disposeSubscriptions dispose and null it, so a new startAutoOrder call replaces the old
     * timer instead of adding one.
     */
    private Disposable autoOrderDisposable;

    /**
     * Завершён ли начальный цикл загрузки после cold start.
     */
    private boolean initialLoadDone;
    //endregion

    private boolean cityCirclePending;
    /**
     * With refreshRunnable, the refreshAll call that scheduleRefreshAll posts 150 ms ahead;
     * cancelPendingRequests removes it and nulls both fields, and runs on crew marker clicks, map
     * touch releases and onDestroy.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private Handler pinHandler;
    private Runnable pinRunnable;
    /**
     * A payment options toggle postponed by togglePaymentOptions while no map geocoding is
     * pending; the one-shot layout listener from addLayoutListener posts it to the main looper and
     * clears the field.
     */
    private Runnable deferredPaymentAction;
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;
    private boolean errorDialogShown;
    /**
     * Crew list subscription made by subscribeBonusCards only while this is null; nothing here
     * sets it back to null, so that list is subscribed at most once per activity instance and ends
     * only with disposables.
     */
    private Disposable bonusCardsSubscription;
    /**
     * Height subscription from subscribeToHeight. onVtmChanged disposes it through
     * disposeQueuedRequest before subscribing again, so a single height stream drives the map
     * padding.
     */
    private Disposable heightSubscription;
    /**
     * With cityRunnable, a delayed city-related call: scheduleSelectCityByDeparture posts
     * selectCityByDeparture, and onCityChanged posts updateCrewType 150 ms ahead. Each new post
     * removes the pending one first, and onDestroy removes whatever is left.
     */
    private Handler cityHandler;
    private Runnable cityRunnable;
    /**
     * Size of the last orders list seen by startOrdersLoading. updateOrdersBadge and
     * onCrewTypesLoaded add pendingCount to it to decide whether the orders button shows.
     */
    private int orderCount;
    /**
     * Size of the last map from getBonusesSource in startOrdersLoading, 0 for a null or empty map;
     * with JaldaTo not allowed that map is always empty, so this stays 0.
     */
    private int pendingCount;
    /**
     * Set on a touch down on the main screen (when map settings and the location provider allow)
     * or on the pre-screen, cleared when a pre-screen gesture is cancelled; togglePaymentOptions
     * acts at once only while it is true.
     */
    private boolean pendingGeocode;
    private boolean isCreatingAddress;
    /**
     * City that onCityChanged could not switch to because the main menu was selecting addresses,
     * an order existed or the city was null; showMainScreen calls onCityChanged with it again 1000
     * ms later.
     */
    private CityInfo pendingCity;
    private double previousCost;
    /**
     * Group for most subscriptions of this activity. onDestroy disposes it, and by the
     * CompositeDisposable contract anything added after that is disposed at once. remove() also
     * disposes the removed item, which startOrdersLoading, subscribeToPairs, subscribeToPositions,
     * hideBottomPanel and onStop use to stop a previous subscription.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by resetGeocodeState when a map drag starts on the main or pre-screen, cleared by
     * resetCrewSelection, which mainRunnable runs. While it is set, a finger release or cancel
     * reposts mainRunnable 500 ms ahead, and resetGeocodeState does not collapse the menu a second
     * time.
     */
    private boolean crewSelectionPending = false;
    /**
     * True until handleInitialLocation handles a requested fix, true again after
     * restartCrewsUpdates; subscribeToCrewList subscribes only while it is true.
     */
    private boolean awaitingFirstLocation = true;
    /**
     * resetCrewTypes emits on it once per call; subscribeToCrewTypeChanges debounces it so only
     * the last of a quick run of changes reaches updateCrewType.
     */
    private final PublishSubject crewTypeSubject = PublishSubject.create();
    /**
     * The crew details dialog that showCrewSelectDialog creates for a crew marker;
     * openCrewSelection, onModeChanged, startCrewSelection and handleOrderCreationError dismiss
     * it.
     */
    private SuggestView crewSelectDialog;
    private Runnable delayedRunnable;
    /**
     * Subscription of the orders pipeline from startOrdersLoading; each call removes, and so
     * disposes, the previous one before storing the new one.
     */
    private Disposable crewsMapDisposable;
    private Runnable preliminaryInfoRunnable;
    /**
     * Sync-state subscription from subscribeToConnection in onStart. onStop removes it from
     * disposables, which disposes it, so it is live only between onStart and onStop.
     */
    private Disposable loadingDisposable;
    /**
     * Client data load from loadClientProfile; it is never set back to null, so that load runs at
     * most once per instance.
     */
    private Disposable profileDisposable;
    /**
     * Route transport chain from hideBottomPanel; each call removes the previous one from
     * disposables, which disposes it, before the next chain starts.
     */
    private Disposable routeCrewsDisposable;
    /**
     * Price subscription from subscribeToPositions, replaced on every onResume after the old one
     * is removed and disposed.
     */
    private Disposable positionsDisposable;
    private Disposable pairsDisposable;

    /**
     * handler and mainRunnable come from initHandler in onCreate. mainRunnable runs
     * resetCrewSelection and is posted 500 ms ahead after map gestures and drawer closing;
     * onPause, hidePinAddress and new touches remove it. onPause uses handler without a null
     * check, so initHandler has to run in onCreate first.
     */
    private Handler handler;

    private Runnable mainRunnable;

    /**
     * With setupHandler, the setupScreen call that scheduleSetup posts 500 ms ahead from
     * requestCostUpdate; cancelPendingCallbacks removes it and nulls both fields before each new
     * schedule and in onDestroy.
     */
    private Runnable pendingRunnable;

    private ConstraintLayout bonusesButton;

    private View waitProgressShadow;

    /**
     * Crew count text inside the available crews button, bound by initCrewsButton and filled by
     * updateAvailableCrewsCount.
     */
    private TextView availableCrewsCountText;
    private boolean cityCircleShown;
    private boolean extraModeEnabled;
    private Runnable delayedAction;

    /**
     * Fragment tag under which showCrewSelectDialog shows the crew SuggestView.
     */
    private static final String CREW_SELECT_DIALOG_TAG = "SELECT_CREW_DIALOG_TAG";

    /**
     * Delay in milliseconds that geocodeCurrentPosition and updateDepartureFromLocation apply
     * twice in a row: their first step runs 300 ms after the call and the camera move 600 ms after
     * it.
     */
    private static final long LISTENING_PICO = 300;

    private View companyNewsIcon;

    /**
     * Keeps showRouteErrorDialog to one dialog; clearRefreshFlag, clearPendingState and
     * resetAndRefresh set it back to false.
     */
    private boolean routeErrorDialogShown;

    private ImageView arrowImage;

    private Handler setupHandler;
    private TextView requirementsCountText;
    /**
     * Floating button that requests the crews list; initCrewsButton assigns it each time
     * setupScreen or onVtmChanged runs, starting disabled until onPreScreenReady enables it.
     */
    private View availableCrewsButton;

    private View allCrewsTileView;


    private View shortDetailsView;

    private CrewType currentCrew;

    private TextView addressTextView;

    private TextView availableCrewsCountView;

    private boolean screenBaseWasCreated;

    private View busesCrewListButton;

    private ImageView selectCrewTypeButton;

    private boolean menuDisplayed;

    private boolean crewTypeSelected;
    private Handler mainHandler;

    private boolean isMapDisplayed;

    private boolean locationReceived;

    /**
     * Once onLocationReceived has moved the map to a requested fix this stays true, so that method
     * ignores all later fixes for the rest of the instance.
     */
    private boolean locationHandled;

    /**
     * onLocationResolutionRequired emits TRUE on it while buses are selected.
     */
    private final AddressEventSubject subject = AddressEventSubject.create();
    /**
     * With delayedRunnable, the cost update that updateCostDelayed posts on the main looper; a new
     * call removes the pending one first, and onDestroy removes it.
     */
    private Handler delayedHandler;
    private View crewTypeView;

    /**
     * Places the current-location button above the bottom panel and keeps it there. It reads
     * mainMenu, bottomLayout and currentLocationClickable, so onCreate calls it after initViews
     * and initMainMenu.
     */
    private void initCurrentLocation() {
        currentLocationButton = findViewById(R.id.find_current_location_button);
        // Starting margin before any layout pass; the layout change listeners below recompute it
        // whenever the panel or the bonuses row moves.
        updateBottomMargin();
        // the panel's card and the bonuses row over it move and grow with the panel's state: the button follows them
        View.OnLayoutChangeListener follow = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateBottomMargin();
        ((View) mainMenu.findViewById(R.id.draggable_container).getParent()).addOnLayoutChangeListener(follow);
        bottomLayout.addOnLayoutChangeListener(follow);
        // The button is made visible here and nothing else changes its visibility;
        // setLocationButtonEnabled only dims and disables its clickable part, as updateMapControls
        // does without location permission.
        currentLocationButton.setVisibility(View.VISIBLE);
        currentLocationClickable.setOnClickListener(this::onCurrentPositionClicked);

        // The pointer icon gets the map buttons colour, the same tint that initCrewsButton gives
        // the crews icon.
        Drawable tintedDrawable = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        currentLocationIcon.setImageDrawable(tintedDrawable);
    }

    /**
     * Last flatMap of loadBundles: the map from the previous step is ignored and the bundle is
     * loaded by the id the service holds at that moment, on the io scheduler.
     */
    private static SingleSource requestBundleOrders(JaldaToService service, Map map) {
        return service.loadOrderBundleAsync(service.getOrderBundleIdValue()).subscribeOn(Schedulers.io());
    }

    /**
     * Restarts the order session through refreshOrderState, then redraws the crew types switch and
     * the bonuses block from the new state.
     */
    private void refreshOrderAndBlocks() {
        refreshOrderState();
        updateCrewTypesSwitch();
        updateBonusesBlock();
    }

    /**
     * Puts the map focus, menu and pin back to departure selection; returns when the map or the
     * menu is missing, while pinView is used without a check.
     */
    private void resetPinToDeparture() {
        if (mapView == null || mainMenu == null) {
            return;
        }
        AddressFocus focusType = AddressFocus.DEPARTURE;
        mapView.setAddressTypeToSelectByMoving(focusType);
        mapView.moveToAddressType(focusType);
        mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        pinView.setPoint(0);
    }

    /**
     * Back to the empty menu with its controls unlocked; used as the delayed step after bundles
     * load, as the confirm action of the attribute error dialog and as a callback of
     * SelectCrewActivity.
     */
    private void resetMainMenu() {
        mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        mainMenu.refreshMenu();
        mainMenu.setControlsEnabled(true);
    }

    /**
     * Shows the pin address again only when the screen is active with a pin, the address is
     * determined and a departure exists; refreshPin runs once the address is shown.
     */
    private void lowerPinIfNeeded() {
        if (!isInteractive()) {
            return;
        }
        if (OrderProvider.getInstance().isAddressDetermined()) {
            if (OrderProvider.getInstance().getDepartureAddress() != null) {
                pinView.showAddress(this::refreshPin);
            }
        }
    }

    private static void logError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
    }

    /**
     * Returns to departure selection and opens the menu's combined address block.
     */
    private void resetDepartureMode() {
        setDepartureSelectingMode();
        if (mainMenu != null) {
            mainMenu.expandComboAddresses();
        }
    }

    /**
     * Short snackbar whose action opens the payment options step by the same path as
     * onPaymentOptionsClick.
     */
    private void showPromoAppliedSnackbar() {
        Snackbar snackbar = Snackbar.make(rootLayout, R.string.code_applied_success_msg, Snackbar.LENGTH_SHORT);
        snackbar.setAction(R.string.code_applied_action_msg, v -> onPaymentOptionsClick(v));
        snackbar.show();
    }

    /**
     * Binds the orders button. The badge starts from orderCount and pendingCount, both 0 before
     * startOrdersLoading delivers, so it stays hidden unless JaldaToService reports the badge as
     * always shown.
     */
    private void initOrdersButton() {
        ordersButton = findViewById(R.id.orders_button);
        View touchArea = findViewById(R.id.orders_clickable);
        touchArea.setOnClickListener(this::onCurrentOrdersClicked);
        ordersCountView = findViewById(R.id.orders_count);
        updateOrdersCounter();

        TextView titleView = findViewById(R.id.orders_title);
        // Caps the title at the screen width divided by 2.75, truncated to int; for example a 1080
        // px wide screen gives 1080 / 2.75 = 392.7, so 392 px.
        titleView.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        titleView.setText(R.string.orders_button_title);
    }

    /**
     * Final step of loadBundles: the list is ignored, the menu is reset 1000 ms later on a new
     * Handler, and meanwhile resetToInitialState opens BundlesStatusActivity and the main screen
     * animates.
     */
    private void onBundlesLoaded(List<?> ignored) {
        if (mainMenu != null) {
            Handler h = new Handler();
            h.postDelayed(this::resetMainMenu, 1000);
        }
        resetToInitialState();
        mainMenu.animateMainScreen();
    }

    /**
     * Callback for the pin after onDrawerClosed shows its address; it only stops the pin's running
     * animation.
     */
    private void refreshPinAddress() {
        ViewAnimUtils.stopAnimation(pinView);
    }

    /**
     * Retry filter of createSpecialRetry: an error leads to a retry only when handleError returns
     * true for it.
     */
    private static boolean shouldRetryBundles(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    /**
     * Cancels the refreshAll posted by scheduleRefreshAll and forgets it; with nothing pending it
     * does nothing.
     */
    private void cancelPendingRequests() {
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler = null;
            refreshRunnable = null;
        }
    }

    /**
     * Asks whether to move from the selected city of the group to the given one. Yes opens crew
     * selection and No runs clearPendingFlag; the dialog is built as not cancelable, so one of the
     * two buttons ends it.
     */
    private void showCityChangeDialog(CityInfo city) {
        if (cityDialogShown) {
            return;
        }
        // The flag is raised before the null checks, so a call that returns early still uses up
        // the single offer of this instance.
        cityDialogShown = true;
        VtmSelector selector = VtmSelector.getInstance();
        CityInfo currentCity = selector.getSelectedCityInGroup();
        if (city == null || currentCity == null) {
            return;
        }
        // The message names the current city first and the proposed city second.
        String msg = CityDialogText.buildChangeCityMessage(currentCity.getName(), city.getName());
        new ConfirmDialog.AlertDialogBuilder(MainActivity.this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, this::openCrewSelection)
                .setNegativeButton(android.R.string.no, this::clearPendingFlag)
                .setCancelable(false)
                .show(ConfirmDialog.AlertDialogBuilder.getDefaultTag());
    }

    /**
     * Rebuilds the launcher shortcuts from favourite addresses when OrderProvider has shortcuts
     * enabled and JaldaToService is not active. The load runs on io, the result reaches the
     * three-argument overload on the main thread, and errors are only logged. ShortcutManager
     * exists from API 25, which is why onStart and resetCrewTypes call this only on API 25 and
     * above.
     */
    private void updateShortcuts() {
        if (OrderProvider.getInstance().isShortcutsEnabled() && !JaldaToService.getInstance().isActive()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            // Empty list that the overload fills with at most five shortcuts.
            List shortcuts = new ArrayList<>();
            Single addressesRequest = SavedAddressesProvider.getInstance().loadFavoriteAddresses().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            Logger2 logger = Logger2.getInstance();
            Disposable disposable = addressesRequest.subscribe(
                    all -> callUpdateShortcuts(this, shortcuts, shortcutManager, (List) all),
                    error -> logger.logException((Throwable) error));
            disposables.add(disposable);
        }
    }

    /**
     * Error branch of loadBundles, chosen by the message text. "special transport unavailable"
     * shows the try-again dialog and resets route selection, a message starting with "attr error"
     * goes to showRouteErrorDialog, which shows its marked part, and any other error or a null
     * message shows the generic create-order message.
     */
    private void handleCreateOrderError(Throwable error) {
        if (error.getMessage() != null && error.getMessage().equals("special transport unavailable")) {
            showSpTransUnavailableDialog();
            mainMenu.resetRouteSelection();
            mainMenu.setControlsEnabled(true);
        } else if (error.getMessage() != null && error.getMessage().startsWith("attr error")) {
            showRouteErrorDialog(error.getMessage());
        } else {
            showCreateOrderError();
        }
    }

    private void resetPager() {
        if (mainMenu != null) {
            mainMenu.resetPagerPosition();
        }
    }

    /**
     * retryWhen handler: each error for which handleError returns true makes the chain resubscribe
     * 3000 ms later. An error it rejects produces no signal from this Publisher, so the chain
     * neither resubscribes nor passes that error on to the subscriber.
     */
    private Publisher createOrderRetry(Flowable errorStream) {
        return errorStream
                .filter(error -> shouldRetryOrders(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts the screen for a plain launch, clearing restartPending so onNewIntent leaves the
     * menu's screen as it is.
     */
    public static void startMainActivity(Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        restartPending = false;
        context.startActivity(intent);
    }

    /**
     * Posts refreshAll 150 ms ahead on a new Handler; keeping both in fields lets
     * cancelPendingRequests remove it.
     */
    private void scheduleRefreshAll() {
        refreshHandler = new Handler();
        refreshRunnable = this::refreshAll;
        refreshHandler.postDelayed(refreshRunnable, 150);
    }

    /**
     * Creates a JaldaToService order and reloads its bundle; with flag false nothing happens,
     * which is what a failed departure check passes in. The chain creates the order, loads the
     * orders list (the create response is ignored), loads the bundle by the service's current id
     * (the map is ignored), then runs onBundlesLoaded on the main thread or handleCreateOrderError
     * on any error.
     */
    private void loadBundles(boolean flag) {
        if (flag) {
            JaldaToService service = JaldaToService.getInstance();
            Disposable disposable = service.createOrderAsync()
                    .subscribeOn(Schedulers.io())
                    .flatMap(response -> orderBundleHandler(service, (CreateOrderBundleResponse) response))
                    .flatMap(map -> requestBundleOrders(service, (Map) map))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> onBundlesLoaded((List) list),
                            error -> handleCreateOrderError((Throwable) error));
            disposables.add(disposable);
        }
    }

    private void animateMenu() {
        mainMenu.animateMainScreen();
    }

    /**
     * Stores the orders list size; null and empty lists both count as 0.
     */
    private void updateOrderCount(List<?> list) {
        orderCount = list != null && !list.isEmpty() ? list.size() : 0;
    }

    /**
     * Back handling once the menu has declined it: an open drawer closes first, then an opened
     * menu step, and only then the default back runs with exitCallback cleared.
     */
    private void finishOrExit() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (mainMenu != null && mainMenu.hasOpenedStep()) {
            closeCurrentStep();
        } else {
            exitCallback = null;
            super.onBackPressed();
        }
    }

    /**
     * Replaces any pending selectCityByDeparture call with one after the given delay in
     * milliseconds.
     */
    private void scheduleSelectCityByDeparture(long delay) {
        if (cityHandler != null && cityRunnable != null) {
            cityHandler.removeCallbacks(cityRunnable);
        }
        cityHandler = new Handler();
        cityRunnable = this::selectCityByDeparture;
        cityHandler.postDelayed(cityRunnable, delay);
    }

    /**
     * Applies a promo or referral code waiting for this client. It needs a token and client info,
     * skips the client's own sharing code, skips clients who can use neither kind, and skips a
     * code equal to the last applied one; otherwise it checks the code with the server after 3000
     * ms and marks a check in progress until onCodeActivated or onCodeActivationError clears the
     * mark.
     */
    private void applyStoredPromoCode() {
        AuthManager authManager = AuthManager.getInstance();
        PromotionFacade promotionFacade = PromotionFacade.getInstance();

        if (!authManager.hasToken()) {
            return;
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return;
        }

        // The code compared with the client's own code is the selected one, or the stored one when
        // none is selected.
        String code = PromotionFacade.getInstance().getSelectedCode();
        if (code == null || code.isEmpty()) {
            code = promotionFacade.getStoredCode();
        }

        // The client's own referral code is never applied to themselves
        String ownReferralCode = ClientInfoManager.getInstance().getClientInfo().getRefCodeForSharing();
        if (code != null && !code.isEmpty() && ownReferralCode != null
                && !ownReferralCode.isEmpty()
                && code.equalsIgnoreCase(ownReferralCode)) {
            promotionFacade.clearReferralCode();
            return;
        }

        boolean canPromo = clientInfo.isCanUsePromoCodes();
        boolean canReferral = clientInfo.isCanUseReferralCodes();
        boolean referralUsed = promotionFacade.isReferralCodeUsed();
        // Nothing to apply when no link code is available and nothing is stored.
        if (!promotionFacade.isLinkAvailable() && (promotionFacade.getStoredCode() == null || promotionFacade.getStoredCode().isEmpty())) {
            return;
        }
        // A client without promo rights still passes while referral codes are allowed and none was
        // used; for example canPromo false, canReferral true and referralUsed true returns here,
        // while referralUsed false goes on.
        if (!canPromo && (!canReferral || referralUsed)) {
            return;
        }

        String pending;
        // The default link code wins over the stored code when both are present.
        if (promotionFacade.getDefaultLinkCode() != null && !promotionFacade.getDefaultLinkCode().isEmpty()) {
            pending = promotionFacade.getDefaultLinkCode();
        } else {
            pending = promotionFacade.getStoredCode();
        }

        String lastUsed = PromotionFacade.getInstance().getLastAppliedCode();
        if (pending == null || pending.isEmpty() || pending.equals(lastUsed)) {
            return;
        }

        promotionFacade.setCheckInProgress(true);

        String codeToApply = pending;
        // The 3000 ms timer delays the server check; its tick is handed to activateCodeSource,
        // which does not use it.
        Observable observable = Observable.timer(3000L, TimeUnit.MILLISECONDS)
                .flatMap(tick -> activateCodeSource(promotionFacade, codeToApply, (Long) tick))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        Disposable disposable = observable.subscribe(
                response -> onCodeActivatedOf(this, authManager, codeToApply, (CodeResponse) response),
                error -> onCodeActivationErrorOf(this, (Throwable) error));
        disposables.add(disposable);
    }

    /**
     * Nearby crews as a Maybe for reloadPreliminaryInfo; the flag argument is not used.
     */
    private static MaybeSource loadCrewsForDisplay(Boolean userVisible) {
        return CrewsManager.getInstance().loadNearbyCrews().toMaybe();
    }

    /**
     * Lifts the current-location button above the panel card and, while the bonuses row is
     * visible, above that row. For example, a card margin of 600 px and a row margin of 720 px
     * give 720 px; with the row hidden the button sits at 600 px.
     */
    private void updateBottomMargin() {
        int bottomMargin = calculateBottomMargin();
        if (bottomLayout.getVisibility() == View.VISIBLE) { // the bonuses row over the panel: the button stands above it
            bottomMargin = Math.max(bottomMargin, marginAbove(bottomLayout));
        }
        ViewTransitions.setBottomMargin(currentLocationButton, bottomMargin);
    }

    private static boolean shouldRetryOrders(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    /**
     * Runs the order checks; their result goes to onModeChanged.
     */
    private void runChecksWithMode() {
        runOrderChecks(this::onModeChanged);
    }

    /**
     * Result of request code 42, read as a PaymentData intent. The pending Google Pay mark is set
     * first and cleared only once a token is present; the card info from the data is stored even
     * when no token follows, and with a token the payment flow starts.
     */
    private void handleSelectionResult(Intent data) {
        mainMenu.setControlsEnabled(true);
        PaymentController.getInstance().setGpayPending(true);
        PaymentData paymentData = PaymentData.getFromIntent(data);
        String token = parseToken(paymentData);
        PaymentController.getInstance().getPaymentOptions().setgPayCardInfo(parseCardInfo(paymentData));

        if (paymentData == null || TextUtils.isEmpty(token)) {
            return;
        }

        PaymentController.getInstance().getPaymentOptions().setgPayToken(token);
        PaymentController.getInstance().setGpayPending(false);
        startGooglePayFlow();
    }

    /**
     * Restores a saved order state and opens the step it was in: requirements only when the crew
     * type has some, pre-order time only when pre-orders are enabled (the empty step otherwise),
     * and the empty step for payment, comment, address or crew group. resetCrewDialog runs at the
     * end in every case.
     */
    private void applyOrderState(OrderState orderState) {
        if (mainMenu == null) {
            return;
        }
        applyOrderInfo(orderState);
        if (orderState.isSelectingRequirements()) {
            CrewType crewType = CrewTypesCache.getInstance().findCrewType(orderState.getCrewTypeId());
            List requirements = RequirementsRepository.getInstance().getRequirements(crewType);
            if (requirements != null && !requirements.isEmpty() && mainMenu != null) {
                mainMenu.onRequest(OrderStep.SELECTING_REQUIREMENTS);
            }
        } else if (orderState.isSelectingPreOrderTime()) {
            if (OrderProvider.getInstance().isPreOrderEnabled()) {
                if (mainMenu != null) {
                    mainMenu.onRequest(OrderStep.SELECTING_PRE_ORDER_TIME);
                }
            } else if (mainMenu != null) {
                mainMenu.onRequest(OrderStep.NOTHING_SELECTED);
            }
        } else if (orderState.isSelectingPayment() || orderState.isSelectingComment()
                || orderState.isSelectingAddress() || orderState.isSelectingCrewGroup()) {
            if (mainMenu != null) {
                mainMenu.onRequest(OrderStep.NOTHING_SELECTED);
            }
        }
        OrderProvider.getInstance().resetCrewDialog();
    }

    private MaybeSource reloadCrews(List list) {
        return loadCrewsForDisplay(true);
    }

    /**
     * Run 500 ms after expandDrawer: the pin fades out unless MapSettings keeps it pinned, then
     * the map controls update.
     */
    private void hidePinIfNeeded() {
        if (!MapSettings.getInstance().isPinned()) {
            ViewTransitions.fadeVisibility(pinView, false, null);
        }
        updateMapControls();
    }

    /**
     * Same 3000 ms retry filter as createOrderRetry; subscribeBonusCards reaches it through
     * callRetryLoad.
     */
    private Publisher createSpecialRetry(Flowable errorStream) {
        return errorStream
                .filter(error -> shouldRetryBundles(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Controls are re-enabled before the visibility check, so the menu unlocks even when the
     * screen is finishing and no message is shown.
     */
    private void showCreateOrderError() {
        mainMenu.setControlsEnabled(true);
        if (!isStillVisible()) {
            return;
        }
        showMessageView(rootLayout, R.string.available_crews_status_create_order_error_message, true);
    }

    /**
     * Google Pay order creation. A payment transaction is created, device info loads for the
     * currency (the transaction is ignored), the first order loads (the device info is ignored),
     * handleOrderCreatingResponse checks the response on the main thread and may throw, then the
     * Google Pay update result goes to startCrewSelection. A throw inside doOnSuccess becomes an
     * error signal, so refused responses end in showRequestError.
     */
    private void startGooglePayFlow() {
        PaymentController paymentController = PaymentController.getInstance();
        String currency = PaymentController.getInstance().getCurrencyCode();
        Disposable disposable = paymentController.createPaymentTransaction()
                .flatMap(transaction -> createPaymentObservable(currency, (GpayTransaction) transaction))
                .flatMap(info -> createDeviceObservable((DeviceInfo) info))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(response -> callHandleOrderCreatingResponse(this, (OrderForCreatingResponse) response))
                .flatMap(response -> processCreatedOrderOf(this, paymentController, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> startCrewSelection((Boolean) result),
                        error -> forwardRequestError(this, (Throwable) error));
        disposables.add(disposable);
    }

    /**
     * With PushProvider active, the push token and topic are cleared and the payment options
     * toggle, without looking at saved state. Otherwise a missing or empty saved state leads to
     * applyStoredPromoCode, and a present one is restored by applyOrderState.
     */
    private void handleOrderStateFlow() {
        OrderState orderState = OrderProvider.getInstance().getOrderDialog();
        if (isServiceEnabled()) {
            PushProvider.getInstance().setPushToken(null);
            PushProvider.getInstance().setPushTopic(null);
            togglePaymentOptions();
            return;
        }

        if (orderState == null || orderState.isEmpty()) {
            applyStoredPromoCode();
            return;
        }

        applyOrderState(orderState);
    }

    private MaybeSource reloadCrewTypes(TaxophoneTimeZone zone) {
        return CrewTypesCache.getInstance().loadCrewTypes();
    }

    /**
     * Same as refreshPinAddress: stops the pin animation; runs after resetPinAfterAnimation shows
     * the address.
     */
    private void refreshPinView() {
        ViewAnimUtils.stopAnimation(pinView);
    }

    private SingleSource loadOrders(List list) {
        return OrderProvider.getInstance().observeOrders().firstOrError().subscribeOn(Schedulers.io());
    }

    /**
     * Consumes lastRouteInfo. Each suggestion whose route id RouteManager knows becomes a
     * RouteTransportSuggest built with the negated backWay flag, and unknown ids are dropped; the
     * first kept one becomes the selected route and the route step opens. Source and destination
     * stops are selected when their ids are non-null, non-zero and known. The field is cleared
     * even when it was null or nothing matched.
     */
    private void applyRouteInfo() {
        if (lastRouteInfo != null) {
            RouteManager routeManager = RouteManager.getInstance();
            List<RouteSuggest> suggests = lastRouteInfo.getRouteSuggests();
            if (!CollectionUtils.isEmpty(suggests)) {
                List<RouteTransportSuggest> suggestions = new ArrayList<>();
                for (RouteSuggest suggest : suggests) {
                    long routeId = suggest.getRouteId();
                    boolean backWay = suggest.isBackWay();
                    Route route = routeManager.getRoute(routeId);
                    if (route != null) {
                        RouteTransportSuggest routeSuggest = new RouteTransportSuggest(route, !backWay);
                        suggestions.add(routeSuggest);
                    }
                }
                routeManager.setRouteSuggests(suggestions);
                if (!CollectionUtils.isEmpty(suggestions)) {
                    RouteTransportSuggest selected = suggestions.get(0);
                    routeManager.setSelectedRoute(selected.getRoute());
                    if (mainMenu != null) {
                        mainMenu.onRequest(OrderStep.SELECTING_ROUTE);
                    }
                }
            }
            Long sourceId = lastRouteInfo.getSourceStopId();
            if (sourceId != null && sourceId != 0L) {
                Stop stop = routeManager.findStopById(sourceId);
                if (stop != null) {
                    routeManager.selectStop(stop);
                }
            }
            Long destId = lastRouteInfo.getDestStopId();
            if (destId != null && destId != 0L) {
                Stop stop = routeManager.findStopById(destId);
                if (stop != null) {
                    routeManager.setDestStop(stop);
                }
            }
        }
        lastRouteInfo = null;
    }

    /**
     * Starts the screen for a restart: restartPending true makes onNewIntent reset the menu to
     * NOTHING_SELECTED.
     */
    public static void startMainActivityRestart(Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        restartPending = true;
        context.startActivity(intent);
    }

    /**
     * Enables or disables the clickable part of the current-location button and shows its parent
     * at 65 % opacity while disabled.
     */
    private void setLocationButtonEnabled(boolean enabled) {
        if (currentLocationClickable != null) {
            currentLocationClickable.setEnabled(enabled);
            currentLocationClickable.setClickable(enabled);
            currentLocationClickable.setFocusable(enabled);
            View parentView = (View) currentLocationClickable.getParent();
            if (parentView != null) {
                parentView.setAlpha(enabled ? 1f : 0.65f);
                parentView.setEnabled(!enabled);
                parentView.setClickable(!enabled);
                parentView.setFocusable(!enabled);
            }
        }
    }

    /**
     * Preliminary info handler that ignores the info and reruns the order checks.
     */
    private void onPreliminaryInfo(OrderPreliminaryInfo info) {
        runChecksWithMode();
    }

    /**
     * When the pin address is hidden it shows again, and the pin's interactable and geocoding
     * state is reset.
     */
    private void resetPinAfterAnimation() {
        if (pinView != null && pinView.isAddressHidden()) {
            pinView.showAddress(this::refreshPinView);
            updatePinState();
        }
    }

    /**
     * Stores the bonuses map size; null and empty maps both count as 0.
     */
    private void updatePendingCount(Map<?, ?> map) {
        pendingCount = map != null && !map.isEmpty() ? map.size() : 0;
    }

    private void trackAuctionCrewGroupSelect() {
        AnalyticsManager.getInstance().trackCustomEvent("on_auction_crewgroup_select", new Bundle());
    }

    /**
     * Stores the route for whichever instance receives the intent and marks a restart; onResume
     * then switches the crew types switch to bus, and onNewIntent applies the route through
     * processIntentExtras.
     */
    public static void startWithRoute(Context context, RouteInfo routeInfo) {
        lastRouteInfo = routeInfo;
        restartPending = true;
        context.startActivity(new Intent(context, MainActivity.class));
    }

    public static MaybeSource createTimeZoneSourceOf(MainActivity activity, TaxophoneTimeZone zone) {
        return activity.reloadCrewTypes(zone);
    }

    /**
     * Keeps only crews whose group id equals the id of the single hidden crew type. A null or
     * empty list, or no hidden type, returns the input itself, so the result can be null. For
     * example, hidden type id 7 and crews in groups 7, 3 and 7 give two crews.
     */
    private List<CrewInfo> filterCrewsByType(List<CrewInfo> crews) {
        CrewType crewType = getHiddenCrewType();
        if (crews == null || crews.isEmpty() || crewType == null) {
            return crews;
        }
        List<CrewInfo> filtered = new ArrayList<>();
        for (CrewInfo crew : crews) {
            if (crew != null && crew.getCrewGroupId() == crewType.getCrewTypeId().intValue()) {
                filtered.add(crew);
            }
        }
        return filtered;
    }

    /**
     * Error path of startGooglePayFlow: the order guid is cleared first, then the error type picks
     * the dialog; OrderRequestException shows the cost changed dialog, BlacklistedException the
     * blacklist dialog, anything else the generic create-order message.
     */
    private void showRequestError(Throwable throwable) {
        OrderProvider.getInstance().clearGuid();
        if (throwable instanceof OrderManager.OrderRequestException) {
            showOrderCostChangedDialog(new MainActivityListener(this));
        } else if (throwable instanceof AuthErrors.BlacklistedException) {
            showBlackListDialog();
        } else {
            showCreateOrderError();
        }
    }

    private void detachMainMenu() {
        if (mainMenu != null) {
            detachMenuView(mainMenu);
        }
    }

    /**
     * The map argument is ignored; the badge shows orderCount + pendingCount. For example 2 orders
     * and 1 pending bundle show 3, while a total of 0 hides the button unless JaldaToService
     * reports the badge as always shown.
     */
    private void updateOrdersBadge(Map map) {
        int count = orderCount + pendingCount;
        boolean alwaysShown = JaldaToService.getInstance().isBadgeAlwaysShown();
        ordersButton.setVisibility(alwaysShown || count > 0 ? View.VISIBLE : View.GONE);
        updateCounterView(count, ordersCountView);
    }

    /**
     * Only the kinds "referral" and "promo" are tracked; null, empty and other kinds do nothing.
     */
    private void handleCodeKind(String kind) {
        if (kind == null || kind.isEmpty()) {
            return;
        }
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        if (kind.equals("referral")) {
            analytics.trackReferralCode();
        } else if (kind.equals("promo")) {
            analytics.trackPromoCode();
        }
    }

    /**
     * Runs runDelayedCheck 1000 ms later on the main looper. The anonymous Handler is kept
     * nowhere, so the post cannot be removed, and runDelayedCheck checks that the activity is
     * still active.
     */
    private void scheduleDelayedCheck() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> runDelayedCheck(), 1000L);
    }

    public static ObservableSource activateCodeSourceOf(PromotionFacade service, String code, Long tick) {
        return activateCodeSource(service, code, tick);
    }

    public static void onCodeActivatedOf(MainActivity activity, AuthManager authManager, String code,
            CodeResponse response) {
        activity.onCodeActivated(authManager, code, response);
    }

    public static void onCodeActivationErrorOf(MainActivity activity, Throwable throwable) {
        activity.onCodeActivationError(throwable);
    }

    /**
     * Opens the exit activity, sets result code 1 and finishes; used after the store page opens,
     * after copying the company info and by onFinishRequested.
     */
    private void finishWithResult() {
        launchExitActivity();
        setResult(1);
        finish();
    }

    /**
     * The argument is ignored. For a registered user it returns true only with a token and an
     * account that is not ready yet, and starts AuthActivity when there is no token or the account
     * is ready; for example token present and ready gives false plus AuthActivity. For any other
     * user it returns whether a token exists.
     */
    private boolean checkAuthState(Boolean isRegistered) {
        boolean authenticated = AuthManager.getInstance().hasToken();
        if (isRegisteredUser()) {
            boolean validUser = AuthManager.getInstance().isReadyToUse();
            if (!authenticated || validUser) {
                AuthActivity.startWithStartMode(this, true);
            }
            return authenticated && !validUser;
        }
        return authenticated;
    }

    /**
     * Used by onLocationReceived when isYandexMapSelected() is true, after a 500 ms delay; other
     * map providers geocode the fix at once.
     */
    private void moveToPosition(MapGeoPosition position) {
        geocodeCurrentPosition(position);
    }

    private static boolean handleCommonErrorOf(MainActivity activity, Throwable throwable) {
        return activity.handleError(throwable);
    }

    private void trackCreateOrderClick() {
        AnalyticsManager.getInstance().trackCustomEvent("on_create_order_btn_click", new Bundle());
    }

    /**
     * Loads client data once and then runs checkReferralCode. It needs a token, a client using
     * route transport or buses selected, and JaldaTo destinations off; profileDisposable is never
     * cleared, so later calls return early.
     */
    private void loadClientProfile() {
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        ClientInfo transportInfo = ClientInfoManager.getInstance().getClientInfo();
        if ((transportInfo == null || !transportInfo.isUseRouteTransport()) && !CrewTypesCache.getInstance().isBusesSelected()) {
            return;
        }
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            return;
        }
        if (profileDisposable != null) {
            return;
        }
        // The load runs on the io scheduler and its callbacks are delivered on the main thread.
        profileDisposable = ClientInfoManager.getInstance().loadClientData().ignoreElement().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onProfileLoaded, error -> ErrorLogger.getInstance().log(error));
        disposables.add(profileDisposable);
    }

    public static void applySwitchStateOf(MainActivity activity, boolean state) {
        activity.applySwitchState(state);
    }

    public static SingleSource processCreatedOrderOf(MainActivity activity, PaymentController controller,
            OrderForCreatingResponse response) {
        return activity.processCreatedOrder(controller, response);
    }

    /**
     * Finds the city object equal to the given one, first among the selected group's cities and
     * then among the visible cities; the visible ones are searched only when the group has a
     * non-empty city list. With no group or no match the argument itself is returned.
     */
    private CityInfo findMatchingCity(CityInfo cityInfo) {
        VtmInfo vtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        if (vtm == null) {
            return cityInfo;
        }
        List<CityInfo> cities = vtm.getCities();
        if (cities != null && !cities.isEmpty()) {
            for (CityInfo city : cities) {
                if (city != null && city.equals(cityInfo)) {
                    return city;
                }
            }
            for (CityInfo city : VtmSelector.getInstance().getVisibleCities(false)) {
                if (city != null && city.equals(cityInfo)) {
                    return city;
                }
            }
        }
        return cityInfo;
    }

    /**
     * startWith(TRUE) puts TRUE in front of the authorization flowable, so firstElement yields
     * TRUE at once whatever the flowable emits later; the argument is not used.
     */
    private static MaybeSource createAuthorizedSource(Boolean isAuthorized) {
        return OrderProvider.getInstance().getAuthorizationFlowable().startWith(Boolean.TRUE).firstElement();
    }

    // Keeps retrying while the error is handled, with a 3 second pause between attempts
    private Publisher createCrewsRetry(Flowable errors) {
        return errors.filter(error -> canRetryAfterError(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Tracks the pre-screen opening only when OrderProvider has the pre-screen enabled.
     */
    private void trackPreScreenOpen() {
        if (OrderProvider.getInstance().isPreScreenEnabled()) {
            AnalyticsManager.getInstance().trackCustomEvent("on_pre_screen_open", new Bundle());
        }
    }

    /**
     * Starts the crew-on-map pipeline: order points, then crews data, then marker updates. It
     * needs a token and the crews-on-map setting. Unlike loadCrews, it disposes an existing
     * subscription before replacing crewsMapDisposable.
     */
    private void startOrdersLoading() {
        // A missing token or disabled order tracking leaves the badge at its last counts.
        OrderProvider order = OrderProvider.getInstance();
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        if (!order.isOrderTrackingEnabled()) {
            return;
        }
        // Removing the previous subscription from disposables also disposes it, so a repeated call
        // from onResume leaves one pipeline running.
        if (crewsMapDisposable != null) {
            disposables.remove(crewsMapDisposable);
        }
        // Each orders list updates orderCount, then getBonusesSource supplies a map whose size
        // becomes pendingCount, and updateOrdersBadge shows the sum on the main thread. Both
        // retryWhen stages resubscribe 3000 ms after an error that handleError accepts.
        crewsMapDisposable = order.observeOrders()
                .subscribeOn(Schedulers.io())
                .retryWhen(source -> createOrderPointsRepeatOf(this, source))
                .doOnNext(list -> updateOrderCount((List) list))
                .subscribeOn(Schedulers.io())
                .retryWhen(source -> createCrewsRetryOf(this, source))
                .flatMapSingle(list -> getBonusesSource())
                .doOnNext(map -> updatePendingCount((Map) map))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> processCrewsDataOf(this, (Map) map), error -> ErrorLogger.getInstance().log((Throwable) error));
        disposables.add(crewsMapDisposable);
    }

    public static void processCrewsDataOf(MainActivity activity, Map map) {
        activity.updateOrdersBadge(map);
    }

    /**
     * Wraps an animation end listener so that, after it runs, the map's bottom padding follows the
     * menu height.
     */
    private PropertyAnimation.EndListener wrapAnimationCallback(PropertyAnimation.EndListener listener) {
        return () -> runAnimation(listener);
    }

    private void updateShortcuts(List<ShortcutInfo> shortcuts, ShortcutManager shortcutManager,
            List<HistoryAddress> historyAddresses) {
        // No history addresses removes every dynamic shortcut and adds none.
        if (historyAddresses == null || historyAddresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }
        CityInfo selectedCity = VtmSelector.getInstance().getSelectedCityInGroup();
        // Only addresses of the selected city count, newest trip first by LastTripDateComparator.
        List<HistoryAddress> filtered =
                SavedAddressesProvider.getInstance().filterByCity(historyAddresses, selectedCity);
        Collections.sort(filtered, new HistoryAddress.LastTripDateComparator());

        for (HistoryAddress address : filtered) {
            String name = address.getName();
            // Addresses without a name are skipped, and once five shortcuts exist the rest are
            // skipped as well; for example eight addresses with two unnamed give the first five
            // named ones in sorted order.
            if (name == null || name.isEmpty() || shortcuts.size() >= 5) {
                continue;
            }
            // The shortcut id is the address id as text, so the same address keeps its id across
            // rebuilds.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "" + address.getId())
                    .setShortLabel(name)
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                    .setIntent(createFavoriteIntent(address.getId()))
                    .build();
            shortcuts.add(shortcut);
        }
        // Old dynamic shortcuts are removed before the new list is set.
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    /**
     * The crew list is ignored here; the loading mark clears and the map redraws from
     * CrewsManager's own data.
     */
    private void onCrewsLoaded(List<CrewInfo> crews) {
        CrewsManager.getInstance().setLoading(false);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * Marks that road events need a refresh and redraws the map.
     */
    private void onRoadEventsLoaded() {
        RoadEventsManager.getInstance().setRefreshRequired(true);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void trackMainScreenOpened() {
        AnalyticsManager.getInstance()
                .setCurrentScreen(this, ScreenIds.MAIN_SCREEN, getClass(), new Bundle());
    }

    /**
     * Subscribes to the road event types and then the events on the map at most once, while
     * crewsDisposable is non-null. It needs a token and enabled road events.
     */
    private void loadCrews() {
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        RoadEventsManager provider = RoadEventsManager.getInstance();
        if (!provider.isCacheValid()) {
            return;
        }
        if (crewsDisposable == null) {
            // The retry applies only to fetching the event types; once that completes,
            // requestEventTypes supplies the events and onRoadEventsLoaded redraws the map.
            crewsDisposable = provider.fetchEventTypes().ignoreElement()
                    .retryWhen(errors -> createCrewsRetryOf(this, errors))
                    .subscribeOn(Schedulers.io())
                    .andThen(provider.requestEventTypes())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> onRoadEventsLoaded(), error -> ErrorLogger.getInstance().log((Throwable) error));
            disposables.add(crewsDisposable);
        }
    }

    public static Publisher createOrderPointsRepeatOf(MainActivity activity, Flowable source) {
        return activity.createOrderRetry(source);
    }

    public static void handlePermissionResultOf(MainActivity activity, Permission permission) {
        activity.handlePermissionResult(permission);
    }

    /**
     * Bus wins over JaldaTo destinations, which win over the default AUTO selection.
     */
    private CrewTypesSwitch.SwitchSelection getCrewTypesSwitchMode() {
        if (CrewTypesCache.getInstance().isBusesSelected()) {
            return CrewTypesSwitch.SwitchSelection.BUS;
        }
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            return CrewTypesSwitch.SwitchSelection.SPECIAL;
        }
        return CrewTypesSwitch.SwitchSelection.AUTO;
    }

    /**
     * Starts a geocode reset with resetGeocodeState, then puts the menu and map back to the empty
     * state; used by scheduleRefreshAll and reloadData.
     */
    private void refreshAll() {
        resetGeocodeState();
        resetStateAfterRefresh();
    }

    /**
     * The pin is interactable only without a token; geocoding is marked done, and a hidden address
     * shows again with resetPinState afterwards.
     */
    private void updatePinState() {
        pinView.setInteractable(!AuthManager.getInstance().hasToken());
        pinView.setGeocodeInProgress(false);
        if (pinView != null && pinView.isAddressHidden()) {
            pinView.showAddress(this::resetPinState);
        }
    }

    /**
     * Packs the three startup values under fixed keys; applyCompanyData reads them by the same
     * keys, so a renamed key would reach onDataLoaded as null.
     */
    private static HashMap<String, Object> combineCompanyData(Customization customization,
            BradaDexTimestamped timestamped, Boolean serverTimeCheckSucceed) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("customization", customization);
        data.put("bradaDexTimestamped", timestamped);
        data.put("serverTimeCheckSucceed", serverTimeCheckSucceed);
        return data;
    }

    private void trackScreenMode() {
        Bundle params = new Bundle();
        params.putString("mode", OrderProvider.getInstance().isFastMode() ? "fast" : "full");
        AnalyticsManager.getInstance().trackCustomEvent("main_screen_mode", params);
    }

    /**
     * Both outcomes of the insufficient funds dialog clear the selected crew; filling funds also
     * opens FundsFillingActivity.
     */
    private InsufficientFundsDialog.Listener createFundsListener() {
        return new InsufficientFundsDialog.Listener() {
            @Override
            public void onFillFunds() {
                OrderProvider.getInstance().setSelectedCrew(null);
                FundsFillingActivity.start(MainActivity.this, null);
            }

            @Override
            public void onDismissed() {
                OrderProvider.getInstance().setSelectedCrew(null);
            }
        };
    }

    /**
     * With isPreliminary true a new order guid is made first. When canUseGooglePay allows it,
     * payment is requested and the footer hides, with the 1000 ms menu reset when a step is open;
     * otherwise the order is marked prepared and not quick, dialogs close and crew selection
     * opens. The map then follows. With false the crew dialog closes and the footer returns.
     */
    private void onModeChanged(boolean isPreliminary) {
        if (isPreliminary) {
            prepareForOrder();
            if (canUseGooglePay()) {
                requestPayment();
                if (mainMenu != null) {
                    mainMenu.setFooterVisible(false);
                    if (mainMenu.getDisplayingType() != OrderScreen.NOTHING_SELECTED) {
                        startTimedUpdate();
                    }
                }
            } else {
                OrderProvider.getInstance().setOrderPrepared(true);
                OrderProvider.getInstance().setQuickOrder(false);
                dismissAllDialogs();
                openCrewSelection();
            }
            if (mapView != null) {
                mapView.setFollowEnabled(true);
            }
        } else {
            if (crewSelectDialog != null) {
                crewSelectDialog.dismiss();
            }
            mainMenu.setFooterVisible(true);
        }
    }

    /**
     * Unpacks the map built by combineCompanyData; a missing key gives null to onDataLoaded.
     */
    private void applyCompanyData(HashMap<String, Object> data) {
        onDataLoaded((Customization) data.get("customization"),
                (BradaDexTimestamped) data.get("bradaDexTimestamped"),
                (Boolean) data.get("serverTimeCheckSucceed"));
    }

    /**
     * Reloads client data, then the cards (the list is not used), then refreshes the payment info
     * and restarts the order session; runs after funds filling.
     */
    private void refreshPaymentMethods() {
        PaymentController controller = PaymentController.getInstance();
        Disposable disposable = ClientInfoManager.getInstance().loadClientData()
                .flatMapCompletable(list -> createPaymentMethodsUpdate(controller, (List) list))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentMethodsRefreshed, ErrorLogger.getInstance()::log);
        disposables.add(disposable);
    }

    /**
     * Posts the one-shot loadPreliminaryInfo 500 ms ahead; delayHandler is replaced and the
     * runnable is kept in preliminaryInfoRunnable.
     */
    private void schedulePreliminaryInfoLoad() {
        delayHandler = new Handler();
        preliminaryInfoRunnable = this::loadPreliminaryInfo;
        delayHandler.postDelayed(preliminaryInfoRunnable, 500L);
    }

    public static void showPreliminaryInfoOf(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoReceived(info);
    }

    public static Publisher createPreliminaryRepeatOf(MainActivity activity, Flowable source) {
        return activity.withErrorTimeout(source);
    }

    public static void onVtmChangedOf(MainActivity activity, VtmInfo info) {
        activity.onVtmChanged(info);
    }

    /**
     * Actions of the attribute error dialog: retry restores the saved order state when one exists
     * and is not completed, confirm drops the template order and the pending flag and resets the
     * menu, and an error becomes a toast.
     */
    private AttributeErrorDialog.Listener createOrderActionsListener() {
        return new AttributeErrorDialog.Listener() {
            @Override
            public void onRetry() {
                OrderState state = OrderProvider.getInstance().getOrderDialog();
                if (state != null && !state.isCompleted()) {
                    MainActivity.this.applyOrderState(state);
                }
            }

            @Override
            public void onConfirm() {
                OrderProvider.getInstance().clearTemplateOrder();
                OrderProvider.getInstance().setPendingOrderFlag(false);
                MainActivity.this.resetMainMenu();
            }

            @Override
            public void onError(int errorRes) {
                MainActivity.this.showToast(errorRes);
            }
        };
    }

    /**
     * Server check of the code as an Observable; tick comes from the timer in applyStoredPromoCode
     * and is not used.
     */
    private static ObservableSource activateCodeSource(PromotionFacade service, String code, Long tick) {
        return service.checkCode(code).toObservable();
    }

    /**
     * Card reload as a Completable; the list argument is not used.
     */
    private static CompletableSource createPaymentMethodsUpdate(PaymentController controller, List list) {
        return controller.loadCardsSingle(true).ignoreElement();
    }

    /**
     * Detaches the old map view from its parent, so onNewIntent can attach a newly built one
     * through initMap.
     */
    private void removeMapFromParent() {
        if (mapView != null && mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    private void disposeAutoOrder() {
        Disposable disposable = this.autoOrderDisposable;
        if (disposable != null) {
            disposable.dispose();
            this.autoOrderDisposable = null;
        }
    }

    public static MaybeSource createRouteSourceForCrewsOf(RouteManager manager, List list) {
        return createRouteSourceForCrews(manager, list);
    }

    public static MaybeSource createRouteSourceForCountOf(RouteManager manager, Integer count) {
        return createRouteSourceForCount(manager, count);
    }

    /** The panel's height on screen (from the top of its shown card down), above which the map's buttons stand. */
    private int calculateBottomMargin() {
        return marginAbove((View) mainMenu.findViewById(R.id.draggable_container).getParent());
    }

    /** The bottom margin that puts a map button just above the view, from the panel's bottom. */
    private int marginAbove(View view) {
        int[] top = new int[2], bottom = new int[2];
        view.getLocationInWindow(top);
        mainMenu.getLocationInWindow(bottom);
        // Both positions are window coordinates. For example, a menu top at y 1200 with height 900
        // puts its bottom at 2100; a view top at 1500 gives 2100 - 1500 = 600, plus small_margin.
        return bottom[1] + mainMenu.getHeight() - top[1] + (int) getResources().getDimension(R.dimen.small_margin);
    }

    /**
     * Slide offset from the measured height of the menu's additional group and the crew type view
     * height with no extra spacing, the value the animation callbacks compute inline.
     */
    private int getMenuOffset() {
        return ViewAnimUtils.computeSlideOffset(
                ViewAnimUtils.measureHeight(mainMenu.getTabsAndButtonView().getAdditionalGroup()),
                mainMenu.getCrewTypeViewHeight(), 0);
    }

    /**
     * Successful code check: the check mark clears, the code becomes the selected one, the bonus
     * views refresh and the kind is tracked; authManager is not used.
     */
    private void onCodeActivated(AuthManager authManager, String code, CodeResponse response) {
        PromotionFacade.getInstance().setCheckInProgress(false);
        PromotionFacade.getInstance().setSelectedCode(code);
        updatePromotionViews();
        handleCodeKind(response.getKind());
    }

    private void onPaymentMethodsRefreshed() {
        updatePaymentInfo();
        refreshOrderState();
    }

    /**
     * Heights of 0 or less are ignored. Otherwise the map gets the height as bottom padding and
     * the bottom layout sits small_margin above it; for example a 480 px menu gives the map 480 px
     * padding and the layout a bottom margin of 480 px plus small_margin.
     */
    private void applyMenuHeight(Integer height) {
        if (mapView != null && height.intValue() > 0) {
            mapView.setBottomPadding(height);
            int margin = (int) getResources().getDimension(R.dimen.small_margin);
            setBottomMargin(height.intValue() + margin);
        }
    }

    /**
     * Skipped while the activity restores saved state or fine location permission is missing. The
     * departure is updated from the stored address only, since the location is null; a still valid
     * location just refreshes the menu, otherwise a new fix is requested and goes to
     * handleLocationUpdate.
     */
    private void checkPermissionsAndLocation() {
        if (LaunchState.getInstance().isRestoring()) {
            return;
        }
        if (!hasFinePermissions()) {
            return;
        }
        boolean locationValid = isLocationStillValid();
        updateDepartureFromLocation(null);
        if (locationValid) {
            if (mainMenu != null) {
                mainMenu.postMenuUpdate(false);
            }
        } else {
            requestLocationWithCallback(createUpdateLocationListener(), true);
        }
    }

    public static Publisher createCrewsRetryOf(MainActivity activity, Flowable errors) {
        return activity.createCrewsRetry(errors);
    }

    public static void onPreliminaryInfoErrorOf(MainActivity activity, Throwable throwable) {
        activity.onCostFailure(throwable);
    }

    /**
     * Listener for an explicit location request; the fix goes to handleInitialLocation.
     */
    private LocationActivity.LocationConsumer createLocationListener() {
        return location -> handleInitialLocation(location);
    }

    /**
     * The wrapped listener runs first, then the map padding is set to the menu's current child
     * views height.
     */
    private void runAnimation(PropertyAnimation.EndListener listener) {
        if (listener != null) {
            listener.onEnd();
        }
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }
    }

    /**
     * Location results show their message, and the first grant while not restoring marks
     * initialLoadDone and runs checkPermissionsAndLocation once. Storage results are handled only
     * below API 33, where those permissions still apply.
     */
    private void handlePermissionResult(Permission result) {
        if (result.name.equals("android.permission.ACCESS_FINE_LOCATION")
                || result.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            showLocationPermissionMessage(result);
            if (result.granted && !initialLoadDone && !LaunchState.getInstance().isRestoring()) {
                initialLoadDone = true;
                checkPermissionsAndLocation();
            }
        } else if (Build.VERSION.SDK_INT < 33
                && (result.name.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                || result.name.equals("android.permission.READ_EXTERNAL_STORAGE"))) {
            showStoragePermissionMessage(result);
        }
    }

    /**
     * The positions are ignored; with the order panel visible and the menu not animating,
     * onMapLoaded runs as if the map had just loaded.
     */
    private void onPositionsChanged(MapGeoPosition[] positions) {
        if (isOrderPanelVisible()) {
            if (mainMenu != null && !mainMenu.isAnimating()) {
                onMapLoaded();
            }
        }
    }

    /**
     * Permission results arrive on the main thread, each one going to handlePermissionResult.
     */
    private void subscribePermissions() {
        Disposable disposable = createPermissionSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(permission -> handlePermissionResultOf(this, (Permission) permission), error -> ErrorLogger.getInstance().log((Throwable) error));
        disposables.add(disposable);
    }

    /**
     * The latest sync flag, debounced 500 ms, goes to onLoadingChanged; onStart subscribes and
     * onStop removes the subscription, so each start holds one.
     */
    private void subscribeToConnection() {
        loadingDisposable = InitialDataLoader.getInstance()
                .getLastSyncSubject()
                .onBackpressureLatest()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loading -> onLoadingChanged(this, loading), ErrorLogger.getInstance()::log);
        disposables.add(loadingDisposable);
    }

    /**
     * The activity argument is not used; stops are read from RouteManager.
     */
    public static MaybeSource createCrewsSourceOf(MainActivity activity, List list) {
        return createCrewsSource(RouteManager.getInstance(), list);
    }

    private LocationActivity.LocationConsumer createUpdateLocationListener() {
        return location -> handleLocationUpdate(location);
    }

    private void restartCrewsUpdates() {
        awaitingFirstLocation = true;
        refreshMapView();
        loadCrews();
    }

    private void onPreliminaryInfoReceived(OrderPreliminaryInfo info) {
        if (mainMenu == null) {
            return;
        }
        if (info == null) {
            mainMenu.setAddressPanelExpanded(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshViews();
            return;
        }
        OrderProvider.getInstance().setPreliminaryInfo(info);
        if (mapView != null) {
            mapView.setNeedCheckAllPointVisible(true);
            mapView.refresh();
        }
        mainMenu.setIndeterminateCostState(false);
        PaymentController.getInstance().dropChangeFlags();
        mainMenu.setAddressPanelExpanded(false);
        mainMenu.refreshViews();
        if (costRefreshDisposable == null) {
            startCostRefreshTimer(60L);
        }
        if (pinView != null && OrderProvider.getInstance().isRouteReady()) {
            pinView.setInteractable(true);
        }
    }

    private void showMap() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void loadPreliminaryInfo() {
        Disposable disposable = getPreliminaryInfoSource()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> showPreliminaryInfoOf(this, (OrderPreliminaryInfo) info), error -> onPreliminaryInfoErrorOf(this, (Throwable) error));
        disposables.add(disposable);
    }

    /**
     * Crew type pairs are handled on the main thread. Errors are only logged, and the subscription
     * ends with disposables.
     */
    private void subscribeToPairs() {
        Observable source = CrewTypesCache.getInstance().getSecondaryStore().observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = pair -> onCrewTypePairChanged((Pair) pair);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        if (pairsDisposable != null) {
            disposables.remove(pairsDisposable);
        }
        Disposable disposable = pairsDisposable = source.subscribe(consumer, error -> logger.logException((Throwable) error));
        disposables.add(disposable);
    }

    public static HashMap combineStartupData(Customization customization, BradaDexTimestamped timestamped, Boolean serverTimeCheckSucceed) {
        return combineCompanyData(customization, timestamped, serverTimeCheckSucceed);
    }

    public static MaybeSource tariffsFor(Boolean synced) {
        return CrewTypesCache.getInstance().loadCrewTypes();
    }

    public static void deliverOnlineCrews(MainActivity activity, List list) {
        activity.onCrewsLoaded(list);
    }

    private int computeTopInset() {
        return OrderProvider.getInstance().getOrdersCount()
                + (JaldaToService.getInstance().isJaldaToAllowed() ? JaldaToService.getInstance().getBundlesCount() : 0);
    }

    private void handleInitialLocation(Location location) {
        awaitingFirstLocation = false;
        disposeSubscriptions();
        cancelPositionSubscription();
        AppSettings.getInstance().resetLocation();
        AppSettings.getInstance().setFollowLocation(true);
        PinView view = pinView;
        if (view != null) {
            view.startMinutesProgress();
        }
        MapViewBase mapViewLocal = mapView;
        if (mapViewLocal != null) {
            mapViewLocal.onStart();
            mapView.showLocationMarkers(location);
        }
        OrderProvider.getInstance().setDestinationAddressCache(null);
        CityResolver.getInstance().refresh();
        MapGeoPosition position = new MapGeoPosition();
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        MapViewBase mapView1 = mapView;
        if (mapView1 != null) {
            mapView1.setNeedToAnimateAfterGeocoding(false);
            scheduleDelayedUpdate();
            mapView.onCameraMoved(position);
        }
        hideAddressPanel(true);
        // resume() is posted 2000 ms later on a new Handler bound to the current thread's looper.
        // It is not tracked by disposables, so disposing the activity's subscriptions does not
        // cancel it.
        new Handler().postDelayed(() -> this.resume(), 2000L);
    }

    private void onCostError(Throwable error) {
        Logger2.getInstance().logException(error);
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setAddressPanelExpanded(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshViews();
        }
    }

    private void openBonusSelect(View view) {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(OrderScreen.BONUS_SELECT);
            mainMenu.setNeedToUseAnimation(true);
            mainMenu.setOpenedFromMainScreenButton(true);
            mainMenu.refreshMenu();
            AnalyticsManager.getInstance().trackCustomEvent("on_open_bonus_main", new Bundle());
            AnalyticsManager.getInstance().trackPromoOpened();
        }
    }

    private void loadPreliminaryInfo(long initialDelay) {
        Disposable disposable = costRefreshDisposable = OrderProvider.getInstance().observePreliminaryCost(initialDelay)
                .retryWhen(source -> createPreliminaryRepeatOf(this, (Flowable) source)).onBackpressureLatest().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> deliverPreliminaryInfo(this, (OrderPreliminaryInfo) info),
                        error -> onCostError((Throwable) error));
        disposables.add(disposable);
    }

    private void loadCustomizationData() {
        Disposable disposable = Flowable.combineLatest(CustomizationCache.getInstance().getRepository(),
                TaxiCompanyProvider.getInstance().getCompanySubject(), InitialDataLoader.getInstance().getLastSyncSubject(),
                (customization, company, synced) -> combineStartupData((Customization) customization,
                        (BradaDexTimestamped) company, (Boolean) synced)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> applyCompanyData(data), error -> reportError(error));
        disposables.add(disposable);
    }

    public static void deliverPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoReceived(info);
    }

    private Single getPreliminaryInfoSource() {
        if (hasAvailableCrews()) {
            return Single.just(new OrderPreliminaryInfo());
        }
        if (OrderProvider.getInstance().isFlagEight()) {
            return OrderProvider.getInstance().calculatePreliminaryCost();
        }
        return Single.just(new OrderPreliminaryInfo());
    }

    private void handleLocationUpdate(Location location) {
        if (AppSettings.getInstance().isFollowLocation()) {
            MainMenuView2 menu = mainMenu;
            if (menu != null) {
                menu.postMenuUpdate(true);
            }
            if (!PromotionFacade.getInstance().isCompareLinkReady()) {
                scheduleDelayedUpdate();
                updateDepartureFromLocation(location);
            }
        }
        initialLoadDone = false;
    }

    private static boolean canRetryAfterError(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    private void applyBonusSwitch(PaymentController paymentController, boolean isChecked) {
        if (isChecked) {
            paymentController.setCardChanged(true);
            updateBonusSlider();
        } else {
            paymentController.setPayWithCard(false);
            paymentController.setCardChanged(false);
            resetBonus();
        }
    }

    private void applyOrderInfo(OrderState orderInfo) {
        if (orderInfo != null && !orderInfo.isHandled()) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            if (vtmKey != null && !vtmKey.equals(orderInfo.getVtmKey())) {
                OrderProvider.getInstance().resetCrewDialog();
                return;
            }
            UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
            PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
            if (orderInfo.getAddresses() != null && !orderInfo.getAddresses().isEmpty()) {
                order.setAddresses(orderInfo.getAddresses());
            }
            if (orderInfo.getCrewTypeId() != 0) {
                CrewType type = CrewTypesCache.getInstance().findCrewType(orderInfo.getCrewTypeId());
                if (type != null) {
                    CrewTypesCache.getInstance().selectCrewType(type);
                }
            }
            if (orderInfo.getComment() != null && !orderInfo.getComment().isEmpty()) {
                order.setComment(orderInfo.getComment());
            }
            if (orderInfo.getPhone() != null && !orderInfo.getPhone().isEmpty()) {
                order.setPhoneToDial(orderInfo.getPhone());
            }
            if (orderInfo.getFlightNumber() != null && !orderInfo.getFlightNumber().isEmpty()) {
                order.setFlightNumber(orderInfo.getFlightNumber());
            }
            if (orderInfo.getRequirements() != null && !orderInfo.getRequirements().isEmpty()
                    && orderInfo.getCrewTypeId() != 0) {
                CrewType type = CrewTypesCache.getInstance().findCrewType(orderInfo.getCrewTypeId());
                RequirementsRepository.getInstance().addRequirements(type, orderInfo.getRequirements());
            }
            if (orderInfo.getDepartureTime() != null) {
                order.setDepartureTime(orderInfo.getDepartureTime());
            }
            options.setUseBonus(orderInfo.isUseBonus());
            if (orderInfo.isUseCash()) {
                options.setUseCash();
            } else if (orderInfo.isUseCashless()) {
                options.setUseCashless();
            } else if (orderInfo.isUseCard() && orderInfo.getCardId() != null && !orderInfo.getCardId().isEmpty()) {
                options.setUseCard(orderInfo.getCardId());
            }
            OrderProvider.getInstance().resetCrewDialog();
        }
    }

    private void refreshOrderState2() {
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        if (!CrewsManager.getInstance().isFlagD() && !CrewTypesCache.getInstance().isBusesSelected()) {
            return;
        }
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            return;
        }
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        setCompanyNewsVisible((int) NewsManager.getInstance().getLastUpdate(vtmKey));
        if (canShowCrews()) {
            subscribeBonusCards();
        } else {
            subscribeToCrewList();
        }
    }

    public static void deliverError(MainActivity activity, Throwable error) {
        activity.showRequestError(error);
    }

    private int findAddressIndex(MapMarkerDescriptor descriptor) {
        int index = 0;
        if (descriptor != null) {
            Integer markerType = descriptor.getMarkerType();
            if (markerType != null) {
                OrderProvider orderProvider = OrderProvider.getInstance();
                // -101 marks the last destination, -103 one of the intermediate stops
                if (markerType.intValue() == -101) {
                    int destinationAddressesCount = orderProvider.getUncreatedOrder().getDestinationAddressesCount();
                    if (destinationAddressesCount >= 2) {
                        index = destinationAddressesCount - 1;
                    }
                } else if (markerType.intValue() == -103) {
                    List<AddressBeforeCreating> addresses = orderProvider.getUncreatedOrder().getAddresses();
                    if (addresses != null && addresses.size() > 2) {
                        int lastIndex = addresses.size() - 1;
                        // The loop skips index 0 and the last address. A match at list index listIndex
                        // returns listIndex - 1, so the first intermediate stop maps to 0. With 5
                        // addresses, indices 1, 2 and 3 are checked and a match at 3 returns 2.
                        for (int listIndex = 1; listIndex < lastIndex; listIndex++) {
                            AddressBeforeCreating creating = addresses.get(listIndex);
                            if (creating != null
                                    && BearingCalculator.isSamePlace(new LatLng(creating.getLatitude(), creating.getLongitude()), descriptor.getPosition())) {
                                return listIndex - 1;
                            }
                        }
                        return index;
                    }
                }
            }
        }
        return index;
    }

    private void updateDisplayState() {
        if (mainMenu != null) {
            OrderScreen screen;
            if (CrewTypesCache.getInstance().isBusesSelected()) {
                screen = OrderScreen.BUS_SELECTED;
            } else {
                screen = OrderScreen.NOTHING_SELECTED;
            }
            mainMenu.setDisplayingType(screen);
            mainMenu.refreshMenu();
        }
        PinView view = pinView;
        if (view != null && !view.isAddressHidden()) {
            pinView.hideAddress(false);
        }
        updateCostDelayed(500L);
        subscribeTileLoading();
    }

    private Publisher withErrorTimeout(Flowable source) {
        return source.filter(error -> shouldRetryAfterError(this, (Throwable) error)).delay(3_000L, TimeUnit.MILLISECONDS);
    }

    private void subscribeBonusCards() {
        if (AuthManager.getInstance().hasToken() && bonusCardsSubscription == null) {
            Flowable source = CrewsManager.getInstance().loadCrewsForOrder()
                    .retryWhen(flowable -> callRetryLoad(this, (Flowable) flowable)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            Consumer consumer = list -> deliverOnlineCrews(this, (List) list);
            Logger2 logger = Logger2.getInstance();
            Objects.requireNonNull(logger);
            Disposable disposable = bonusCardsSubscription = source.subscribe(consumer, error -> logger.logException((Throwable) error));
            disposables.add(disposable);
        }
    }

    private void openCrewSelection() {
        dismissAllDialogs();
        OrderProvider orderProvider = OrderProvider.getInstance();
        if (canShowCrews() && CrewsManager.getInstance().isFlagA()) {
            showCrewsList();
        } else {
            androidx.fragment.app.DialogFragment dialog = crewSelectDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            MapViewBase mapView1 = mapView;
            if (mapView1 != null) {
                mapView1.clearMap(true);
            }
            MainMenuView2 menu = mainMenu;
            if (menu != null) {
                menu.updateRouteTransport();
            }
            OrderProvider.getInstance().clearTemplateOrder();
            trackCreateOrderClick();
            SelectCrewActivity.startWithSecondary(this, () -> this.showMainMenuBar(), () -> this.resetMainMenu());
            startTimedUpdate();
        }
    }

    private void subscribeToHeight() {
        Observable source = mainMenu.getHeightMeasureSubject().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = height -> applyMapBottomPadding(this, (Integer) height);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        Disposable disposable = heightSubscription = source.subscribe(consumer, error -> logger.logException((Throwable) error));
        disposables.add(disposable);
    }

    public static Publisher fetchTimeoutFor(MainActivity activity, Flowable source) {
        return activity.subscribeWithTimeout(source);
    }

    private CrewType getHiddenCrewType() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            return menu.getSingleHiddenCrewType();
        }
        return null;
    }

    private void resetCrewSelection() {
        mainMenu.onBackPressed();
        hideAllPanels(true);
        crewSelectionPending = false;
    }

    private void subscribeToCrewList() {
        if (listSubscription == null && awaitingFirstLocation) {
            Flowable source = CrewsManager.getInstance().loadCrewsOnline()
                    .retryWhen(flowable -> fetchTimeoutFor(this, (Flowable) flowable))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            Consumer consumer = list -> deliverOnlineCrews(this, (List) list);
            Logger2 logger = Logger2.getInstance();
            Objects.requireNonNull(logger);
            Disposable disposable = listSubscription = source.subscribe(consumer, error -> logger.logException((Throwable) error));
            disposables.add(disposable);
        }
    }

    private void saveOrderId() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null && order.getOrderId() > 0L)
            OrderProvider.getInstance().saveStateCopy(String.valueOf(order.getOrderId()));
    }

    private void subscribeToPositions() {
        Observable source = OrderProvider.getInstance().getPriceSubject()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = positions -> deliverPositions(this, (MapGeoPosition[]) positions);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        if (positionsDisposable != null) {
            disposables.remove(positionsDisposable);
        }
        Disposable disposable = positionsDisposable = source.subscribe(consumer, error -> logger.logException((Throwable) error));
        disposables.add(disposable);
    }

    private void hideCrewSelection() {
        hideAllPanels(false);
    }

    private void onOrderButtonClick(View view) {
        refreshMainScreen();
    }

    private void onCostFailure(Throwable error) {
        Logger2.getInstance().logException(error);
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setAddressPanelExpanded(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshViews();
        }
    }

    private Maybe getPreliminaryInfoSingle() {
        return (OrderProvider.getInstance().getUncreatedOrder().isPrior()
                ? TimeProvider.getInstance().requestTimeZone()
                : Single.just(TimeProvider.getInstance().getTimeZone())).toMaybe();
    }

    private void subscribeToVtmInfo() {
        Observable source = VtmSelector.getInstance().getAnalytics().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = info -> onVtmChangedOf(this, (VtmInfo) info);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        Disposable disposable = source.subscribe(consumer, error -> logger.logException((Throwable) error));
        disposables.add(disposable);
    }

    public static void deliverCompanyNewsCount(MainActivity activity, int count) {
        activity.setCompanyNewsVisible(count);
    }

    private void hideLoadingViews() {
        waitProgressShadow.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        costText.setVisibility(View.GONE);
        costHintText.setVisibility(View.GONE);
    }

    private void onMapButtonClick(View view) {
        if (canOpenOrderForm()) {
            openOrderForm();
        } else if (canOpenOrderForm() && mainMenu != null) {
            refreshMainScreen();
        }
    }

    private void showMainMenuBar() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setFooterVisible(true);
        }
    }

    private void subscribeToTimeZone() {
        Maybe source = TimeProvider.getInstance().requestTimeZone()
                .toMaybe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = zone -> forwardTimeZone(this, (TaxophoneTimeZone) zone);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        Disposable disposable = source.subscribe(consumer, error -> logger.logException((Throwable) error));
        disposables.add(disposable);
    }

    private void createInvoice(CreateInvoiceParam param) {
        showWorkInProgress();
        Disposable disposable = PaymentController.getInstance().createInvoiceSingle(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(created -> forwardRequestSuccess(this, (Boolean) created), error -> onOrderCreationError(error));
        disposables.add(disposable);
    }

    private void scheduleDelayedUpdate() {
        // showMap runs once, 1000 ms after each call. Repeated calls schedule separate timers, and
        // each timer is disposed with disposables.
        Completable source = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Action runnable = () -> this.showMap();
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        Disposable disposable = source.subscribe(runnable, error -> logger.logException(error));
        disposables.add(disposable);
    }

    public static void deliverPositions(MainActivity activity, MapGeoPosition[] positions) {
        activity.onPositionsChanged(positions);
    }

    private void initHandler() {
        this.handler = new Handler();
        this.mainRunnable = () -> this.resetCrewSelection();
    }

    private static boolean canRetryAfterFailure(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    private Single getBonusesSource() {
        if (JaldaToService.getInstance().isJaldaToAllowed()) {
            return JaldaToService.getInstance().loadBonuses();
        }
        return Single.just(new HashMap<>());
    }

    private void dispatchTouch(MotionEvent event) {
        mapViewContainer.dispatchTouchEvent(event);
    }

    private void disposeSubscriptions() {
        Disposable listDisposable = listSubscription;
        if (listDisposable != null) {
            listDisposable.dispose();
            listSubscription = null;
        }
        Disposable autoDisposable = autoOrderDisposable;
        if (autoDisposable != null) {
            autoDisposable.dispose();
            autoOrderDisposable = null;
        }
    }

    public static CompletableSource preliminaryOrdersFor(PaymentController paymentController, List list) {
        return createPaymentMethodsUpdate(paymentController, list);
    }

    private void initBonusesButton() {
        bonusesButton = this.findViewById(R.id.bonuses_button);
        ImageView bonusIcon = bonusesButton.findViewById(R.id.bonus_icon);
        bonusIcon.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.ic_bonus_main));
        final TextView bonusSupTitle = bonusesButton.findViewById(R.id.bonuses_sup_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusSupTitle.setFirstBaselineToTopHeight(0);
        }
        bonusSupTitle.setText(R.string.select_payment_options_bonus);
    }

    private Publisher withCrewTimeout(Flowable source) {
        return source.filter(error -> canRetryAfterFailure(this, (Throwable) error)).delay(3_000L, TimeUnit.MILLISECONDS);
    }

    private void showRequestSuccess(Boolean success) {
        hideLoadingViews();
        OrderListener.ResultType errorType = Boolean.TRUE.equals(success)
                ? OrderListener.ResultType.REQUEST_SUCCESS : OrderListener.ResultType.REQUEST_ERROR;
        OrderListener errorDialog = new OrderListener(errorType);
        errorDialog.setListener(this);
        errorDialog.show(getSupportFragmentManager(), null, this);
    }

    private void handleAddressResult(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        Single source = OrderProvider.getInstance().readContactAsync(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = result -> forwardAddressSelected(this, (String) result);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        Disposable disposable = source.subscribe(consumer, error -> logger.logException((Throwable) error));
        disposables.add(disposable);
    }

    private void checkReferralCode() {
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info == null) {
            return;
        }
        // The client's own code, which the side menu's "my code" shares
        PromotionFacade.getInstance().setDefaultCode(info.getRefCodeForSharing());
        String referralCode = PromotionFacade.getInstance().getReferralCode();
        ReferralInfo statsInfo = AuthManager.getInstance().getProfile();
        boolean isReady = AuthManager.getInstance().isReady();
        boolean canUseReferralCodes = info.isCanUseReferralCodes();
        if ((referralCode != null && !referralCode.isEmpty()) || !canUseReferralCodes || info.isRefCodeFromUsersUsed()
                || (info.getRefCodeForSharing() != null && !info.getRefCodeForSharing().isEmpty())
                || statsInfo == null || !statsInfo.isEnabled() || isReady) {
            return;
        }
        Single source = PromotionFacade.getInstance().checkCode(statsInfo.getCode())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = response -> onCodeResult((CodeResponse) response);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        Disposable disposable = source.subscribe(consumer, error -> logger.logException((Throwable) error));
        disposables.add(disposable);
    }

    private void cancelAddressSubscription() {
        if (addressSubscription != null) {
            addressSubscription.dispose();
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
                if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
                    MapGeoPosition mapGeoPosition = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                    mapView.setMapInitialPosition(mapGeoPosition);
                }
            }

            FrameLayout parent = findViewById(R.id.main_activity_map_view_container);
            parent.removeAllViews();

            attachFragmentView(R.id.main_activity_map_view_container, mapView);
            mapView.refresh();
        }

    }

    private void initMapViews() {
        mapViewContainer = findViewById(R.id.main_activity_map_view_container);

        mapTouchLayer.setListener(this);
        mapTouchLayer.setMapUserInteractionEnabled(true);

        boolean longPressEnabled = RoadEventsManager.getInstance().isCacheValid();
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
            crewsDisposable.dispose();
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
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int screenHeight = contentView.getHeight();

                backPressed = true;
                if (deferredPaymentAction != null) {
                    new Handler(Looper.getMainLooper()).post(deferredPaymentAction);
                    deferredPaymentAction = null;
                }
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
        return CrewsManager.getInstance().isEnabled() && !isAuctionOrderAvailable();
    }

    private static boolean shouldRetryAfterError(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    /**
     * Загружает последний сохранённый адрес, предварительно очистив кэш адресов
     */
    private void loadLastAddress() {
        // getSelectedShortcut() is read before the cache is cleared, so the id survives the clear. A value
        // of 0 or less means there is nothing to restore.
        long lastAddress = SavedAddressesProvider.getInstance().getSelectedShortcut();
        SavedAddressesProvider.getInstance().clearSelectedShortcut();

        boolean isOrderListAvailable = OrderProvider.getInstance().canCreateOrder() && !JaldaToService.getInstance().isActive();

        if (lastAddress > 0 && isOrderListAvailable) {
            Disposable disposable = SavedAddressesProvider.getInstance()
                    .loadAddressById(lastAddress)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .delay(1_000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribe(address -> {
                        setDestinationFromHistory((HistoryAddress) address);
                    }, error -> Logger2.getInstance().logException(error));

            disposables.add(disposable);
        }
    }

    private void setAvailableCrewsMargin(int bottom) {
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

                if (isSingleHiddenCrewType()) {
                    List filteredCrews = filterCrewsByType(crews);
                    availableCrewsCountText.setText(String.valueOf(filteredCrews.size()));
                } else {
                    availableCrewsCountText.setText(String.valueOf(crews.size()));
                }

                int sizeInPixels;
                if (crews.size() < 10) {
                    sizeInPixels = (int) getResources().getDimension(R.dimen.smallest_margin);
                } else {
                    sizeInPixels = (int) getResources().getDimension(R.dimen.micro_margin);
                }

                availableCrewsCountText.setPadding(sizeInPixels, 0, sizeInPixels, 0);

            } else {
                availableCrewsCountText.setText("0");
            }
        }
    }

    private void onCodeResult(CodeResponse code) {
        if (code != null) {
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
        if (!isBonusAvailable) {
            ViewTransitions.fadeVisibility(bonusesButton, false, null);
            return;
        }

        ViewTransitions.fadeVisibility(bonusesButton, true, null);

        View cell = bonusesButton.findViewById(R.id.bonuses_clickable);
        TaxophoneSwitchView switchView = bonusesButton.findViewById(R.id.taxophone_checkbox_switch);
        View back = bonusesButton.findViewById(R.id.bonuses_back);

        double bonusValue = clientInfo != null ? clientInfo.getBonusValue() : 0.0;
        TextView bonusesTitle = bonusesButton.findViewById(R.id.bonuses_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusesTitle.setFirstBaselineToTopHeight(0);
        }

        cell.setOnClickListener(this::openBonusSelect);
        PaymentController paymentController = PaymentController.getInstance();
        if (clientInfo != null && clientInfo.useBonusLeft() &&
                clientInfo.getBonusLeft() >= clientInfo.getBonusValue()){
            switchView.setEnabled(false);
            switchView.setClickable(false);
            back.setEnabled(false);
            back.setClickable(false);
            updateBonusIcon(false);

            switchView.setOnCheckedChangeListener(null);
            if (clientInfo.isTaxophoneCanViewBalance()) {
                bonusesTitle.setText(String.format(paymentController.getGatewayKey(), bonusValue));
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
                bonusesTitle.setText(String.format(paymentController.getGatewayKey(), bonusValue));
                bonusesTitle.setVisibility(View.VISIBLE);
            } else {
                bonusesTitle.setText(null);
                bonusesTitle.setVisibility(View.GONE);
            }
            switchView.setChecked(isBonusUsed());
            switchView.setOnCheckedChangeListener(isChecked -> {
                applyBonusSwitch(paymentController, isChecked);
            });
            setBonusesLayoutMode(false);
        }
    }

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

        boolean spec = crewTypesCache.hasSpecialTypes() && canUseJaldaTo();
        boolean bus = clientInfo != null && clientInfo.isUseRouteTransport();
        boolean usual = crewTypesCache.hasNonSpecialTypes();

        int count = 0;
        if (spec) count++;
        if (bus) count++;
        if (usual) count++;
        if (count < 2) {
            crewTypesSwitch.setVisibility(View.GONE);
            return;
        }

        crewTypesSwitch.setSelection(getCrewTypesSwitchMode());
        crewTypesSwitch.setShowSpec(spec);
        crewTypesSwitch.setShowBus(bus);
        crewTypesSwitch.setShowUsual(usual);
        crewTypesSwitch.setVisibility(View.VISIBLE);
        crewTypesSwitch.refresh();
    }

    private void subscribeToCrewTypeChanges() {
        // Crew type changes are debounced for 750 ms, so a quick run of toggles leads to one
        // handler call with the last value. The handler work is scheduled onto the main thread.
        Disposable disposable = crewTypeSubject.debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> updateCrewType());
        // Adding the subscription to disposables ties its lifetime to that container instead of a
        // separate field.
        disposables.add(disposable);
    }

    private Publisher subscribeWithTimeout(Flowable flowable) {
        return flowable.filter(t -> shouldRetryAfterError(this, (Throwable) t))
                       .delay(3_000, TimeUnit.MILLISECONDS);
    }

    public static MaybeSource createCrewsSource(RouteManager routeManager, List list) {
        return createCrewsObservable(routeManager, list);
    }

    public static void routeErrorHandler(MainActivity activity, Throwable error) {
        activity.onRouteLoadError(error);
    }

    private void moveToDeparture(MapGeoPosition departurePoint) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.moveCamera(departurePoint, false);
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

    public static void onRouteCalculatingError(Throwable error) {
        Logger2.getInstance().logException(error);
    }

    private void onListReceived(List list) {
        refreshRoute();
        refreshMap();
        needsMainMenuRefresh = true;
    }

    private void onListChanged(List list) {
        if (mainMenu != null && needsMainMenuRefresh) {
            needsMainMenuRefresh = false;
            mainMenu.refreshCrewTypes();
        }
        refreshPanels();
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    public static void onCrewSelectedHandler(MainActivity activity, Boolean isSelected) {
        activity.startCrewSelection(isSelected);
    }

    private void selectAddressType(AddressFocus where) {
        MapGeoPosition[] mapsDepartureMetadata = OrderProvider.getInstance().getTrackFromPreliminary();

        if (mapView != null) {
            if (mapsDepartureMetadata != null && mapsDepartureMetadata.length > 0) {
               mapView.setNeedCheckAllPointVisible(true);
               mapView.refresh();
            } else {
                mapView.moveToAddressType(where);
            }
        }
    }

    private void moveToDepartureLocation(MapGeoPosition position) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.moveCamera(position, false);
        }
    }

    private void tryPinPosition(AddressBeforeCreating address) {
        if (!pinAwaitingSettle || !app.orders.AppSettings.isDisplayTimeOnFeedMarker() || !isOrderInProgress()) {
            return;
        }
        if (pinView == null || !pinView.isAddressHidden() || address == null || !address.withCoordinates()) {
            return;
        }

        pinAwaitingSettle = false;
        pinView.showAddress(this::onPinReady);
    }

    /**
     * Проверяет, что доступен ровно один тип экипажа и он скрыт
     */
    private boolean isSingleHiddenCrewType() {
        ListCrewTypes crewTypes = CrewTypesCache.getInstance().getCachedCrewTypes();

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
            mainMenu.refreshMenu();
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
            pinView.setPoint(1);
        }
    }

    private void moveToCityCircle() {
        CityInfo city = VtmSelector.getInstance().getSelectedCity();
        if (city == null) {
            return;
        }

        CityInfo.Circle2 cityCircle = city.getCityCircle();
        if (cityCircle == null || !cityCircle.hasCoordinates()) {
            return;
        }

        final MapGeoPosition position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
        if (cityCirclePending || isCityCircleValid()) {
            cityCircleShown = true;

            CityResolver.getInstance().setFollowingEnabled(false);

            geocodeCurrentPosition(position);
        }
    }

    private void moveMapToPosition(MapGeoPosition position, boolean shouldGeocode, Location cachedFix) {
        if (position != null) {
            mapView.setCanGeocodeFromCurrentPosition(shouldGeocode);
            mapView.moveCamera(position, true);

            if (cachedFix != null) {
                mapView.showLocationMarkers(cachedFix);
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

    private static SingleSource extractOrderBundle(RouteManager routeManager, List list) {
        return Single.fromCallable(routeManager::getRoutes);
    }

    public static SingleSource orderBundleHandler(JaldaToService service, CreateOrderBundleResponse response) {
        return subscribeOrderBundle(service, response);
    }

    private boolean canUseGooglePay() {
        return PaymentController.getInstance().getPaymentOptions().useGooglePay() &&
                !PaymentController.getInstance().getPaymentOptions().useBonus() &&
                !PaymentController.getInstance().isPaymentBlocked() &&
                OrderProvider.getInstance().canCreateOrder() &&
                OrderProvider.getInstance().isPaymentAvailable();
    }

    private void updateBottomLayout() {
        if (bottomLayout == null) {
            return;
        }
        boolean useBottomLayout = isOrderInProgress() ||
                                  isMainMenuShown() ||
                    OrderProvider.getInstance().isPendingOrderFlag();

        if (!useBottomLayout) {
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
        if (mapView != null && mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
            mapView.moveCamera(mapGeoPosition, true);
        }
    }

    private void onOrderCreationError(Throwable exception) {
        hideWaitProgress();
        OrderListener.ResultType type = exception instanceof RequestExceptions.NoMailException
                ? OrderListener.ResultType.NO_MAIL_ERROR : OrderListener.ResultType.REQUEST_ERROR;
        OrderListener fragment = new OrderListener(type);
        fragment.setListener(this);
        fragment.show(getSupportFragmentManager(), null, this);

        Logger2.getInstance().logException(exception);
    }

    private boolean isPermissionRequestNeeded() {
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

        boolean readMediaGranted = targetSdk < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;

        return isOrderFormIncomplete()
                && (!fineLocationGranted || !coarseLocationGranted || !writeStorageGranted || !readStorageGranted)
                || !readMediaGranted;
    }

    private void updateDepartureFromCurrentPosition() {
        if (mapView == null) {
            return;
        }
        MapGeoPosition currentPosition = CityResolver.getInstance().getCurrentPosition();
        final UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        if(order == null){
            geocodeCurrentPosition(currentPosition);
            return;
        }

        final AddressBeforeCreating departure = order.getDepartureAddress();
        boolean noDeparture = departure == null || departure.isEmptyAddress();
        boolean isProviderDisabled = !hasLocationPermissions() || !isLocationProviderEnabled();
        boolean gpsEnabled = isGpsProviderEnabled();

        if (noDeparture && isProviderDisabled && !gpsEnabled) {
            geocodeCurrentPosition(currentPosition);
        }
    }

    private boolean isOrderFormIncomplete() {
        boolean alwaysOpen = BusinessHours.getInstance().isAroundTheClock() &&
                BusinessHours.getInstance().isAvailableToday();
        if (alwaysOpen) {
            return false;
        }

        boolean newsApplies = NewsManager.getInstance().isHasActionItems() &&
                BusinessHours.getInstance().isOpenAt(new Date()) &&
                AuthManager.getInstance().hasToken();
        if (newsApplies) {
            return false;
        }

        return !(AuthManager.getInstance().hasToken() && AuthManager.getInstance().hasChanged());
    }

    private void initViews() {
        currentLocationClickable = findViewById(R.id.current_location_button_clickable);
        currentLocationIcon = findViewById(R.id.current_location_button_image);
        rootLayout = findViewById(R.id.main_activity_view_group);
        mapTouchLayer = findViewById(R.id.main_activity_map_touchable_layer);
        pinView = findViewById(R.id.pre_screen_position_pin);
        actionButton = findViewById(R.id.geocoding_finish);
        companyNewsIcon = findViewById(R.id.taxi_company_news_available_icon);
        bottomLayout = findViewById(R.id.bottom_container);
        initOrdersButton();
    }

    private static MaybeSource createTariffsObservable(RouteManager routeManager, Integer tariffId) {
        return Maybe.fromCallable(routeManager::getRoutes)
                .subscribeOn(Schedulers.io());
    }

    private void resetAndRefresh() {
        cancelRoute();
        routeErrorDialogShown = false;
    }

    private boolean isOrderEditable() {
        OrderProvider provider = OrderProvider.getInstance();
        boolean providerChecked = provider.hasOrders() && provider.hasOrdersList();
        boolean hasActive = hasActiveOrder();

        return providerChecked || hasActive;
    }

    private void updateDisplayState2() {
        if (CrewTypesCache.getInstance().hasValidCrewTypes()) {
            setBusSelectedState();
            return;
        }

        boolean shouldEnterPreScreen = OrderProvider.getInstance().canUseRoute() && !PromotionFacade.getInstance().isCompareLinkReady() && !JaldaToService.getInstance().areDestinationsEnabled();

        if (shouldEnterPreScreen) {
            enterPreScreen();
        } else {
            resetToDeparture();
        }
    }

    private void onPreScreenReady() {
        refreshMapWhileResumed();
        updateAvailableCrewsCount();
        if (!availableCrewsButton.isEnabled()) {
            availableCrewsButton.setEnabled(true);
        }
        if (pinView != null) {
            pinView.updatePinPoint(true);
        }
    }

    public static MaybeSource wrapFlagObservable(Boolean flag) {
        return Maybe.just(flag);
    }

    private boolean isBonusAvailable() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Family members without the right to spend bonuses never get them
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBonus()) {
            return false;
        }
        return clientInfo != null &&
                clientInfo.useBonus() &&
                AuthManager.getInstance().hasToken() &&
                !JaldaToService.getInstance().areDestinationsEnabled() &&
                RouteManager.getInstance().hasRoutes() &&
                !CrewTypesCache.getInstance().isBusesSelected();
    }

    private boolean isBonusUsed() {
        PaymentOptions paymentOption = PaymentController.getInstance().getPaymentOptions();
        return paymentOption != null && (paymentOption.useBonus() || paymentOption.getBonusSum() > 0);
    }

    private static MaybeSource createCrewsObservable(RouteManager routeManager, List crewList) {
        return Maybe.fromCallable(routeManager::getStops)
                .subscribeOn(Schedulers.io());
    }

    private void clearRefreshFlag() {
        routeErrorDialogShown = false;
    }

    private void updateBonusSlider() {
        if (mainMenu != null) {
            PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();
            if (paymentOptions != null) {
                double maxValue = mainMenu.getComputedBonusMaxValue();
                mainMenu.setBonusCurrent(maxValue);
                mainMenu.onChanged();
                mainMenu.resetBonusView();
                mainMenu.refreshMenu();
            }
        }
    }

    private void setCompanyNewsVisible(int count) {
        if (count > 0) {
            companyNewsIcon.setVisibility(View.VISIBLE);
        } else {
            companyNewsIcon.setVisibility(View.GONE);
        }
    }

    private void refreshMapWhileResumed() {
        if (mapView != null && isResumed) {
            mapView.enableGeocoding();
            mapView.refresh();
        }
    }

    private boolean isOrderPanelVisible() {
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        return AuthManager.getInstance().hasToken() &&
                canShowCrews() &&
                OrderProvider.getInstance().getUncreatedOrder().isDepartureTimeNow() &&
                !JaldaToService.getInstance().areDestinationsEnabled() &&
                selectedCrewType != null &&
                !selectedCrewType.isPartnerType() &&
                !selectedCrewType.isDeliveryType() &&
                !(isAuctionOrderAvailable()) &&
                !(isAuctionOrderWithTypeCheck());
    }

    private boolean isRegisteredUser() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && !clientInfo.isUncreatedUser();
    }

    private static MaybeSource createOrdersObservable(RouteManager routeManager, List ordersList) {
        return Maybe.fromCallable(() -> routeManager.hasRoutes() ? ordersList : null)
                .subscribeOn(Schedulers.io());
    }

    private void clearPendingState() {
        routeErrorDialogShown = false;
    }

    private void resetBonus() {
        PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();
        if (paymentOptions != null && mainMenu != null) {
            paymentOptions.setUseBonus(true);
            mainMenu.setBonusCurrent(0.0);
            paymentOptions.setUseBonus(false);
            paymentOptions.setUseBonusMax(false);
            paymentOptions.setBonusSum(0.0);
            mainMenu.onChanged();
            mainMenu.refreshMenu();
        }
    }

    private void geocodeCurrentPosition(MapGeoPosition currentPosition) {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);

            // Select the position after a short delay, then move the map to it after another one
            Disposable subscription = Completable.timer(LISTENING_PICO, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> moveToDepartureLocation(currentPosition))
                    .delay(LISTENING_PICO, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> moveToDeparture(currentPosition), Logger2.getInstance()::logException);
            disposables.add(subscription);
        }
    }

    private void updateBottomPanel() {
        ordersButton.setVisibility(isOrderEditable() ? View.VISIBLE : View.GONE);
        updateCounterView(computeTopInset(), ordersCountView);
    }

    private boolean isCanRefillByCard() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isCanRefillBalanceByBankCard();
    }

    private void reloadAll(RouteManager routeManager, List transportList) {
        resetCrewViews();
        showTabsView();
        hideLoadingViews();
        checkRouteTransport();
        routeManager.clearData();
        showStopsBusesAddresses();
    }

    private void clearOrderUpdateFlag() {
        alertShown = false;
    }

    private void resetToInitialState() {
        OrderProvider.getInstance().setNeedRefresh(true);
        JaldaToService.getInstance().resetCarsForBundle();
        JaldaToService.getInstance().resetSelection();

        JaldaToService.getInstance().setDestinationsEnabled(true);
        BundlesStatusActivity.launch(this);
        JaldaToService.getInstance().setDisabled(false);

        if (mapView != null) {
            mapView.clearMap(true);
        }
    }

    private void refreshDisplayType() {
        if (hasValidDeparture()) {
            if (mapView != null) {
                mainMenu.setDisplayingType(OrderProvider.getInstance().canUseRoute() ? OrderScreen.PRE_SCREEN : OrderScreen.NOTHING_SELECTED);
                mapView.refresh();
            }
        } else {
            updateDisplayState2();
        }
    }

    private void updatePinVisibility() {
        if (CrewTypesCache.getInstance().isBusesSelected()) {
            pinView.setVisibility(View.GONE);
        } else if (pinView != null) {
            boolean noToken = !AuthManager.getInstance().hasToken();
            pinView.updatePinPoint(noToken);

            boolean showPin = !JaldaToService.getInstance().areDestinationsEnabled() && canShowPin();
            boolean shouldShow = true;

            if (showPin) {
                boolean hideNow = !OrderProvider.getInstance().isDestinationMissing();

                if (hideNow) {
                    if (pinView.getVisibility() != View.VISIBLE) {
                        return;
                    }

                    shouldShow = false;
                } else {
                    if (pinView.getVisibility() == View.VISIBLE || !OrderProvider.getInstance().isPinSelectionEnabled() || CrewTypesCache.getInstance().isBusesSelected()) {
                        return;
                    }
                }
            }

            ViewTransitions.fadeVisibility(pinView, shouldShow, null);
        }
    }

    public static void applyMapBottomPadding(MainActivity activity, Integer bottomPadding) {
        activity.applyMenuHeight(bottomPadding);
    }

    public static boolean checkIgnoreError(MainActivity activity, Throwable error) {
        return shouldIgnoreError(activity, error);
    }

    public static void logActivityError(MainActivity activity, Throwable error) {
        activity.reportError(error);
    }

    private void cancelPendingCallbacks() {
        if (setupHandler != null && pendingRunnable != null) {
            setupHandler.removeCallbacks(pendingRunnable);
            setupHandler = null;
            pendingRunnable = null;
        }
    }

    private void onRouteLoadError(Throwable error) {
        showTabsView();
        hideLoadingViews();
        showToast(R.string.route_transport_load_error);
        checkRouteTransport();

        Logger2.getInstance().logException(error);
    }

    private void onPaymentOptionsClick(View view) {
        if (mainMenu != null) {
            mainMenu.onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    private void onStopSelected(MapMarkerDescriptor descriptor) {
        if (descriptor != null) {
            try {
                TimedMarker timedMarker = (TimedMarker) descriptor;
                Stop stop = RouteManager.getInstance().findStopById(timedMarker.getCreatedAt());
                if (stop != null) {
                    RouteManager.getInstance().selectStop(stop);

                    if (mainMenu != null) {
                        mainMenu.onRequest(OrderStep.SHOW_STOPS_LIST);
                    }
                }
            } catch (ClassCastException error) {
                Logger2.getInstance().logException(error);
            }
        }
    }

    private void resetToDeparture() {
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

    private void onVtmChanged(VtmInfo vtmInfo) {
        if (vtmInfo != null) {
            setupScreen();

            initCrewsButton();
            updateAvailableCrewsCount();

            RouteManager.getInstance().clear();

            CacheableTileProvider.clearCache();

            ResultFilter.clearCache();
            TextNormalizer.clearCache();

            if (mainMenu != null) {
                disposeQueuedRequest();
                mainMenu.refreshMenu();
                subscribeToHeight();

                mainMenu.setNeedToMeasureView(true);
                mainMenu.refreshMenu();
            }

            if (availableCrewsButton != null) {
                availableCrewsButton.setVisibility(canShowCrews() ? View.VISIBLE : View.GONE);
            }

            if (bottomLayout != null) {
                ViewTransitions.fadeVisibility(bottomLayout, true, null);
            }

            updateDisplayState2();
        }
    }

    public static void forwardTimeZone(MainActivity activity, TaxophoneTimeZone zone) {
        activity.onTimeZoneChanged(zone);
    }

    public static void forwardRequestError(MainActivity activity, Throwable error) {
        activity.showRequestError(error);
    }

    public static void forwardRequestSuccess(MainActivity activity, Boolean success) {
        activity.showRequestSuccess(success);
    }

    private void selectCityByDeparture() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            return;
        }
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        if (departure == null) {
            return;
        }

        Location location = new Location("");
        location.setLatitude(departure.getLatitude());
        location.setLongitude(departure.getLongitude());

        CityInfo validCity = null;

        List<VtmInfo> uniqueVtms = (List<VtmInfo>) VtmSelector.getInstance().getUniqueVtms();

        for (VtmInfo vtmInfo : uniqueVtms) {
            if (vtmInfo != null) {
                if (vtmInfo.getCities() != null) {
                    for (CityInfo cityInfo : vtmInfo.getCities()) {
                        if (cityInfo != null && CityGeoUtils.isInCityOrNearby(location, cityInfo, true)) {
                            validCity = cityInfo;
                        }
                    }
                }
            }
        }

        if (validCity != null) {
            onCityChanged(validCity);
        }
    }

    private boolean hasLoginToken() {
        String loginToken = ClientInfoManager.getInstance().getLoginToken();
        return !TextUtils.isEmpty(loginToken);
    }

    private void setDestinationFromHistory(HistoryAddress destinationAddress) {
        if (destinationAddress != null) {
            UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
            if (order != null) {
                order.setDestinationAddress(new AddressBeforeCreating(destinationAddress));

                if (mapView != null) {
                    mapView.refresh();
                }

                if (mainMenu != null) {
                    mainMenu.refreshMenu();

                    boolean destMissing = OrderProvider.getInstance().isDestinationMissing();
                    ViewTransitions.fadeVisibility(pinView, destMissing, null);
                }
            }
        }
    }

    private static SingleSource createPaymentObservable(String paymentType, GpayTransaction gpayTransaction) {
        return PaymentController.getInstance().loadDeviceInfoSingle(paymentType);
    }

    private void onCrewTypePairChanged(Pair<Integer, Integer> crewTypePair) {
        if (crewTypePair != null && RouteManager.getInstance().hasRoutes()) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

            CrewType depart = CrewTypesCache.getInstance().findCrewType(crewTypePair.first);
            // -100 stands for the special transport crew type of the client
            CrewType destin = (crewTypePair.second == -100)
                    ? CrewTypesCache.getInstance().getJaldaToType(clientInfo)
                    : CrewTypesCache.getInstance().findCrewType(crewTypePair.second);

            if (depart != null && destin != null && depart.isBusType() && !destin.isBusType()) {
                OrderProvider.getInstance().restoreAddresses();
                updatePinVisibility();
                if (mainMenu != null) {
                    mainMenu.refreshMenu();
                }
            }
        }
    }

    private void updateDepartureFromLocation(Location location) {
        if (!OrderProvider.getInstance().isDestinationMissing()) {
            return;
        }

        if (mapView != null && mainMenu != null) {
            OrderScreen currentScreen = mainMenu.getDisplayingType();
            boolean require = (currentScreen != OrderScreen.SELECTING_DEPARTURE_ADDRESS) &&
                    (mainMenu.getDisplayingType() != OrderScreen.NOTHING_SELECTED) &&
                    (mainMenu.getDisplayingType() != OrderScreen.PRE_SCREEN);

            if (require) {
                SavedAddressesProvider.getInstance().setHolder(null);
                return;
            }

            boolean fromCurrentLocation = false;

            AddressBeforeCreating departure = OrderProvider.getInstance().getUncreatedOrder().getDepartureAddress();

            MapGeoPosition pos = null;

            if (departure != null && hasValidDeparture()) {
                pos = new MapGeoPosition(departure.getLatitude(), departure.getLongitude());
            } else if (location != null) {
                pos = new MapGeoPosition(location);
                CityResolver.getInstance().reset();
                fromCurrentLocation = true;
            }

            MapGeoPosition targetPosition = pos;
            boolean movedFromLocation = fromCurrentLocation;

            Disposable subscription = Completable.timer(LISTENING_PICO, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> tryPinPosition(departure))
                    .delay(LISTENING_PICO, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> moveMapToPosition(targetPosition, movedFromLocation, location), Logger2.getInstance()::logException);

            disposables.add(subscription);
        }
    }

    public static void forwardAddressSelected(ru.zenrenix.taxophone.view.activities.MainActivity activity, String address) {
        activity.onAddressSelected(address);
    }

    private void onCrewTypeChanged(CrewType crewType) {
        if (crewType != null && RouteManager.getInstance().hasRoutes() && !JaldaToService.getInstance().areDestinationsEnabled()) {
            if (currentCrewType != null && !currentCrewType.getCrewTypeId().equals(crewType.getCrewTypeId())) {
                showSnackbar(rootLayout);
            }
        }
        this.currentCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
    }

    private void refreshPin() {
        if (pinView != null) {
            pinView.refresh();
        }
    }

    private static SingleSource createDeviceObservable(DeviceInfo deviceInfo) {
        return OrderProvider.getInstance().loadOrderFirst().subscribeOn(Schedulers.io());
    }

    private void showCrewSelectDialog(int crewId) {
        if (crewId > 0) {
            crewSelectDialog = new SuggestView();
            crewSelectDialog.setListener(this);

            CrewInfo crewInfo = CrewsManager.getInstance().findCrewAt(crewId);
            if (crewInfo != null) {
                crewSelectDialog.setCrewInfo(crewInfo);

                crewSelectDialog.show(getSupportFragmentManager(), CREW_SELECT_DIALOG_TAG);
            }
        }
    }

    private void updateAddressTypeToSelect() {
        if (mainMenu != null && (mainMenu.getDisplayingType() == OrderScreen.NOTHING_SELECTED || mainMenu.getDisplayingType() == OrderScreen.PRE_SCREEN)) {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            }
        } else {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(AddressFocus.ARRIVAL);
            }
        }
    }

    public static boolean checkSilentError(ru.zenrenix.taxophone.view.activities.MainActivity activity, Throwable error) {
        return isSilentError(activity, error);
    }

    public static void forwardMetadata(MainActivity activity, HashMap<String, String> metadata) {
        activity.applyMetadata(metadata);
    }

    private void onDataLoaded(Customization customization, BradaDexTimestamped bradaDex, Boolean loaded) {
        boolean customValid = CacheableData.isCachedDataValid(customization);
        boolean taxiValid = CacheableData.isCachedDataValid(bradaDex);

        if (loaded != null && loaded) {
            if (!customValid || !taxiValid) {
                return;
            }

            boolean isAvailable = customization.getWorkStatus() == Customization.WorkStatus.Ok;

            if (isAvailable) {
                boolean requiresUpdate = !InitialDataLoader.getInstance().isAppVersionSupported(getApplicationContext());

                if (requiresUpdate) {
                    showDeprecatedVersionDialog();
                }
                return;
            }
        }

        showNetworkErrorDialog(this);
    }

    private boolean isServiceEnabled() {
        return PushProvider.getInstance().isActive();
    }

    private void redrawPin() {
        pinView.refresh();
    }

    private void handleOrderCreatingResponse(OrderForCreatingResponse orderForCreatingResponse) throws OrderForCreatingResponse.CancelException, OrderForCreatingResponse.RouteException, OrderForCreatingResponse.FundsException {
        showProgressDialog(false, null);

        int responseCode = orderForCreatingResponse.code;

        if (responseCode == OrderForCreatingResponse.CODE_VALIDATION) {
            OrderProvider.getInstance().setCreatingResponse(orderForCreatingResponse);
            if (mapView != null) {
                mapView.refresh();
            }

            if (orderForCreatingResponse.data != null && orderForCreatingResponse.data.getRouteInfo() != null) {
                throw new OrderForCreatingResponse.RouteException(orderForCreatingResponse.data.message, orderForCreatingResponse.data);
            } else if (orderForCreatingResponse.data != null) {
                throw new OrderForCreatingResponse.RouteException(orderForCreatingResponse.data.message);
            }
        } else if (responseCode == OrderForCreatingResponse.CODE_NEGATIVE_BALANCE) {
            boolean creditFlag = true;
            showInsufficientFundsDialog(creditFlag, isCanRefillByCard(), false, createFundsListener());
            throw new OrderForCreatingResponse.FundsException();
        } else if (responseCode == OrderForCreatingResponse.CODE_INSUFFICIENT_FUNDS) {
            boolean creditFlag = false;
            showInsufficientFundsDialog(creditFlag, isCanRefillByCard(), false, createFundsListener());
            throw new OrderForCreatingResponse.FundsException();
        } else if (responseCode == 112) {
            showCannotCancelDialog();
            throw new OrderForCreatingResponse.CancelException();
        }
    }

    private void showRoadEventDialog(MapMarkerDescriptor marker) {
        if (marker != null && marker.getLastUpdated() != -1L) {
            List list = RoadEventsManager.getInstance().getCachedTypes();
            if (!list.isEmpty()) {
                for (RoadEvent event : (List<RoadEvent>) list) {
                    if (event != null && event.getId() == marker.getLastUpdated()) {
                        RoadEventDialog dialog = new RoadEventDialog();
                        dialog.setRoadEvent(event);
                        dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    private void resetDisplayingTypeIfNeeded() {
        MainMenuView2 menu = mainMenu;
        if (menu != null && menu.getDisplayingType() == null && !isOrderInProgress()) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        }
    }

    public static void callOnListReceived(MainActivity activity, List list) {
        activity.onListReceived(list);
    }

    private boolean hasCurrentLocation() {
        return CityResolver.getInstance().getCurrentLocation() != null;
    }

    private static boolean handleErrorFor(MainActivity activity, Throwable throwable) {
        return activity.handleError(throwable);
    }

    private void showMainScreen() {
        if (mapView != null) {
            OrderProvider.getInstance().setAddressIndex(null);
            mapView.refresh();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            updateCrewMarkers();
            int addressesCount = OrderProvider.getInstance().getUncreatedOrder().getAddressesCount();
            boolean hasCurrentLocationAddress = OrderProvider.getInstance().hasCurrentLocationAddress();
            boolean indeterminateCostAllowed = !OrderProvider.getInstance().isPreliminaryCostEnabled();
            mainMenu.setIndeterminateCostState(indeterminateCostAllowed
                    && (addressesCount >= 1 || hasCurrentLocationAddress));
            mainMenu.refreshViews();
        }
        MainMenuView2 menu = mainMenu;
        if (menu != null && menu.isDragAtTop()) {
            if (!pinView.isAddressHidden()) {
                pinView.hideAddressWithListener(true, this::onPinRaisedOnMainScreen);
            } else {
                mainMenu.collapse();
            }
        }
        if (pinView != null) {
            if (!app.orders.AppSettings.isDisplayTimeOnFeedMarker()) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.refresh();
        }
        refreshMapMarkers();
        ViewTransitions.fadeVisibility(actionButton, false, null);
        if (!OrderProvider.getInstance().isMapSelectionActive()) {
            ViewTransitions.fadeVisibility(pinView, false, null);
        }
        if (OrderProvider.getInstance().isMapSelectionActive()) {
            ViewTransitions.fadeVisibility(bottomLayout, true, this::onBottomLayoutShown);
        } else {
            ViewTransitions.setBottomMargin(bottomLayout, calculateBottomMargin());
            bottomLayout.setVisibility(View.INVISIBLE);
        }
        setAvailableCrewsMargin(calculateBottomMargin());
        updateMapControls();
        AppSettings.getInstance().setNeedsRefresh(false);
        if (canShowAvailableCrews() && !JaldaToService.getInstance().isEnabled()) {
            ViewTransitions.fadeVisibility(availableCrewsButton, true, null);
        }
        if (pendingCity != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> onCityChanged(pendingCity), 1000L);
        }
    }

    private void applyCitySelection(CityInfo info) {
        if (info != null) {
            VtmSelector.getInstance().setSelectedCity(info);
            VtmSelectionStore.saveCity(info);
            CityResolver.getInstance().setCitySelected(true);
            VtmSelector.getInstance().selectCityInAllVtms(info);
        }
    }

    public static boolean callShouldRetryOnLoadError(MainActivity activity, Throwable throwable) {
        return activity.handleError(throwable);
    }

    private void clearStalePromotionCache() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info != null) {
            String referralCode = PromotionFacade.getInstance().getReferralCode();
            String refCodeFromUsers = info.getRefCodeFromUsers();
            if ((refCodeFromUsers == null || refCodeFromUsers.isEmpty()) && referralCode != null
                    && !referralCode.isEmpty()) {
                PromotionFacade.getInstance().clearCache();
            }
        }
    }

    private boolean isAllaLinMapSelected() {
        return MapSettings.getInstance().getProvider() == MapSettings.MapProvider.DOUBLE_GIS_VECTOR;
    }

    private void animatePin() {
        if (canSelectAddressByPin()) {
            PinView view = pinView;
            if (view != null) {
                view.bounce();
            }
        } else if (canSelectAddressByPin()) {
            PinView view = pinView;
            if (view != null) {
                view.hideAddressWithListener(false, this::updatePinVisibility);
            }
        }
    }

    private Publisher retryWithDelay(Flowable errors) {
        return errors.filter(error -> callShouldRetryOnCheckError(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void startStatusPolling() {
        if (AuthManager.getInstance().hasToken()) {
            // The news count is sampled every 500 ms and delivered on the scheduler from
            // AndroidSchedulers.mainThread(); the subscription is added to disposables so it ends together with them.
            Observable newsCount = NewsManager.getInstance().getCacheStorage().debounce(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread());
            Disposable subscription = newsCount.subscribe(count -> deliverCompanyNewsCount(this, (Integer) count),
                    error -> Logger2.getInstance().logError((Throwable) error));
            disposables.add(subscription);
        } else {
            companyNewsIcon.setVisibility(View.GONE);
        }
    }

    private void checkRouteTransportLoaded() {
        if (AuthManager.getInstance().hasToken()) {
            ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
            if (info == null || !info.isUseRouteTransport()) {
                hideRouteTransport();
                showToast(R.string.route_transport_load_error);
            }
            RouteManager routeManager = RouteManager.getInstance();
            List routes = routeManager.getRoutes();
            List stops = routeManager.getStops();
            if ((routes == null || routes.isEmpty()) && (stops == null || stops.isEmpty())) {
                hideRouteTransport();
                showToast(R.string.route_transport_load_error);
            }
        }
    }

    private boolean isYandexMapSelected() {
        return MapSettings.getInstance().getProvider() == MapSettings.MapProvider.YANDEX;
    }

    private void resetPinAfterPoint() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.showPencilDelayed();
        longPressHandler = null;
        longPressRunnable = null;
    }

    private SingleSource createOrderCheck(OrderProvider checker, OrderForCreatingResponse response) {
        // Order check errors go through callRetryOrderRequest, and the check is subscribed on
        // Schedulers.io(); the response argument is not used.
        return checker.observeOrderState().firstOrError().retryWhen(errors -> callRetryOrderCheck(this, (Flowable) errors)).subscribeOn(Schedulers.io());
    }

    private void moveToCityCenter(boolean force) {
        CityInfo info = VtmSelector.getInstance().getSelectedCity();
        if (info != null && info.getCityCircle() != null && info.getCityCircle().hasCoordinates()) {
            moveMapTo(new MapGeoPosition(info.getCityCircle().getLatitude(),
                    info.getCityCircle().getLongitude()));
            return;
        }
        MapGeoPosition position = CityResolver.getInstance().getLastPosition();
        if (position != null) {
            moveMapTo(position);
        }
    }

    private void updateRequirementsBadge() {
        GradientDrawable background = (GradientDrawable)
                ContextCompat.getDrawable(this, R.drawable.requirements_count_background);
        if (background != null) {
            background.setColor(ContextCompat.getColor(this, R.color.accent));
            requirementsCountText.setBackground(background);
            requirementsCountText.postInvalidate();
        }
    }

    public static SingleSource callRegisterDevice(DeviceInfo info) {
        return createDeviceObservable(info);
    }

    public static void callOnItemsLoaded(MainActivity activity, List list) {
        activity.onListChanged(list);
    }

    private boolean reloadIfSameCity(int cityId) {
        RouteManager routeManager = RouteManager.getInstance();
        boolean sameCity = cityId == routeManager.getCityId();
        if (sameCity) {
            clearRouteTransport();
            routeManager.clearData();
            refreshRouteTransport();
            routeManager.getRoutes();
            hideLoadingViews();
            checkRouteTransportLoaded();
            refreshTransportControls();
            refreshCrewTypes();
        }
        return !sameCity;
    }

    private static void noOp() {
    }

    private void waitPinThenFinish() {
        if (pinView.isAddressHidden()) {
            updateMapControls();
            pinView.showAddress(this::resetPinAfterPoint);
        }
    }

    private void enableCrewSelection() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setCrewTypesEnabled(true);
        }
    }

    private void updateDepartureCity(boolean force) {
        OrderProvider.getInstance().refreshAddressDetails();
        CityInfo currentCity = VtmSelector.getInstance().getSelectedCity();
        AddressBeforeCreating departure = OrderProvider.getInstance().getDepartureAddress();
        if (departure != null && !departure.isEmptyAddress()) {
            CityResolver resolver = CityResolver.getInstance();
            CityInfo departureCity = resolver.findCity(departure, true);
            if (departureCity != null) {
                onCityChanged(departureCity);
            }
            if (mapView != null) {
                boolean cityChanged = departureCity != null && currentCity != null
                        && departureCity.getGeoObjectId() != currentCity.getGeoObjectId();
                mapView.setNeedToMoveCamera(cityChanged);
                mapView.refresh();
                mapView.refresh();
            }
        }
    }

    private void enterPreScreen() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(OrderScreen.PRE_SCREEN);
        }
        MapViewBase map = mapView;
        if (map != null) {
            AddressFocus target = AddressFocus.DEPARTURE;
            map.setAddressTypeToSelectByMoving(target);
            mapView.moveToAddressType(target);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
        }
    }

    public static void callUpdateShortcuts(MainActivity activity, List shortcuts, ShortcutManager shortcutManager, List historyAddresses) {
        activity.updateShortcuts(shortcuts, shortcutManager, historyAddresses);
    }

    public static boolean callShouldRetryOnError(MainActivity activity, Throwable throwable) {
        return activity.handleError(throwable);
    }

    private void handleFirstLaunch() {
        if (CrewsManager.getInstance().getLaunchCount() == 1) {
            MapViewBase map = mapView;
            if (map != null) {
                map.showFirstLaunchHint();
            }
            CrewsManager.getInstance().markLaunched();
            CrewTypesCache.getInstance().setFirstLaunch(true);
        }
    }

    private void resetDisplayingState() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.refresh();
        }
    }

    private void resetPinState() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.showPencilDelayed();
        longPressHandler = null;
        longPressRunnable = null;
    }

    private void closeMenuPaymentOptions() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.onRequest(OrderStep.NOTHING_SELECTED);
        }
    }

    private void togglePaymentOptions() {
        if (pendingGeocode) {
            MainMenuView2 menu = mainMenu;
            if (menu != null) {
                if (menu.getDisplayingType() == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                    mainMenu.onRequest(OrderStep.NOTHING_SELECTED);
                } else {
                    mainMenu.onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
                }
            }
        } else {
            deferredPaymentAction = this::retryTogglePaymentOptions;
        }
    }

    private void removeAddressAtMarker(MapMarkerDescriptor marker) {
        if (marker != null && marker.getPosition() != null && marker.getPosition().latitude != 0.0
                && marker.getPosition().longitude != 0.0) {
            // Coordinates are compared after rounding to 6 decimal places
            LatLng position = new LatLng(NumberUtils.round(marker.getPosition().latitude, 6),
                    NumberUtils.round(marker.getPosition().longitude, 6));
            List list = OrderProvider.getInstance().getAddressesForOrder();
            if (list != null && !list.isEmpty()) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    AddressBeforeCreating address = (AddressBeforeCreating) list.get(i);
                    if (address != null) {
                        AddressBeforeCreating rounded = new AddressBeforeCreating(address);
                        rounded.setLatitude(NumberUtils.round(rounded.getLatitude(), 6));
                        rounded.setLongitude(NumberUtils.round(rounded.getLongitude(), 6));
                        if (position.longitude == rounded.getLongitude() && position.latitude == rounded.getLatitude()) {
                            // The removal index is one less than the position in the address list
                            OrderProvider.getInstance().getUncreatedOrder().removeDestinationAddressAtIndex(i - 1);
                            return;
                        }
                    }
                }
            }
        }
    }

    public static void callHandleOrderCreatingResponse(MainActivity activity, OrderForCreatingResponse response)
            throws OrderForCreatingResponse.OrderCreateException, OrderForCreatingResponse.RouteSuggestException,
            OrderForCreatingResponse.OrderCreateAbortException {
        activity.handleOrderCreatingResponse(response);
    }

    public static Publisher callRetryOrderCheck(MainActivity activity, Flowable errors) {
        return activity.retryWithDelay(errors);
    }

    private void disposeQueuedRequest() {
        Disposable subscription = heightSubscription;
        if (subscription != null) {
            subscription.dispose();
            heightSubscription = null;
        }
    }

    private void setPinNotVisible() {
        PinView view = pinView;
        if (view != null && !view.isAddressHidden()) {
            pinView.setLocating(false);
        }
    }

    private void waitPinThenClear() {
        if (pinView.isAddressHidden()) {
            updateMapControls();
            pinView.showAddress(this::resetPinState);
        }
    }

    private void startCrewSelection(Boolean result) {
        OrderProvider.getInstance().setPendingOrderFlag(true);
        mainMenu.setCrewTypesEnabled(true);
        OrderProvider.getInstance().setWaitingForOrder(false);
        DialogFragment dialog = crewSelectDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        resetCrewSelection();
        OrderProvider.getInstance().setSelectedCrew(null);
        resetRoute();
        CrewsManager.getInstance().setNeedsUpdate(true);
        MapViewBase map = mapView;
        if (map != null) {
            map.setNeedToMoveCamera(true);
        }
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.hideCrewTypesAndRoutes();
        }
        SelectCrewActivity.startWithSecondary(this, this::enableCrewSelection, this::closeMenuPaymentOptions);
        showWarning(false, null);
    }

    private void reportError(Throwable throwable) {
        Logger2.getInstance().logError(throwable);
    }

    private void enterArrivalSelection() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        }
        MapViewBase map = mapView;
        if (map != null) {
            AddressFocus target = AddressFocus.ARRIVAL;
            map.setAddressTypeToSelectByMoving(target);
            mapView.moveToAddressType(target);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(2);
        }
    }

    public static SingleSource callProcessGpayTransaction(String token, GpayTransaction transaction) {
        return createPaymentObservable(token, transaction);
    }

    private void onCrewsClicked(View view) {
        if (mainMenu != null && isOrderPanelVisible()) {
            mainMenu.requestCrews();
            if (canSelectAddressByPin()) {
                new Handler().postDelayed(this::setPinNotVisible, 250L);
            }
        }
    }

    private void updateMapControlsIfNeeded() {
        if (OrderProvider.getInstance().isMapSelectionActive() || backPressed) {
            backPressed = false;
            updateMapControls();
        }
    }

    private void applyRouteInfo(OrderForCreatingResponse.RouteSuggestException calibrated) {
        lastRouteInfo = calibrated.getOrderResponse().getRouteInfo();
        crewTypesSwitch.chooseBus();
    }

    private void showRouteErrorDialog(String msg) {
        if (!routeErrorDialogShown) {
            routeErrorDialogShown = true;
            String cleaned = msg.substring(msg.indexOf("^^^") + 3, msg.lastIndexOf("^^^"));
            new ConfirmDialog.Builder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(cleaned)
                    .setPositiveButton(R.string.sp_transport_attr_error_pos_btn, this::onTransportErrorConfirmed)
                    .setNegativeButton(R.string.app_error_dialog_btn, this::onTransportErrorDeclined)
                    .setOnCancelListener(this::onTransportErrorDismissed)
                    .setCancelable(false)
                    .show(ConfirmDialog.AlertDialogBuilder.defaultStyle());
        }
    }

    public static boolean callShouldRetryOnCheckError(MainActivity activity, Throwable throwable) {
        return activity.handleError(throwable);
    }

    public static void callOnLoadError(MainActivity activity, Throwable throwable) {
        activity.onRouteLoadError(throwable);
    }

    private void startTimedUpdate() {
        // A one-shot 1000 ms timer on Schedulers.io(), delivered through AndroidSchedulers.mainThread(), resets the menu to
        // the empty state.
        Completable timer = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Disposable subscription = timer.subscribe(this::resetDisplayingState, Logger2.getInstance()::logError);
        disposables.add(subscription);
        AppSettings.getInstance().setNeedsRefresh(false);
    }

    private void onCurrentPositionClicked(View view) {
        CityResolver.getInstance().clearCachedPosition();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(25L);
        }
        MapViewBase map = mapView;
        if (map != null) {
            map.setCanGeocodeFromCurrentPosition(true);
        }
        requestLocationWithPermission(createLocationListener(), true);
        PinView pin = pinView;
        if (pin != null && !pin.isAddressHidden()) {
            pinView.setLocating(true);
        }
        setMapFollowing(false);
        // onLocationReceived moves the map to the next fix only while the request is marked.
        CityResolver.getInstance().setLocationRequested(true);
    }

    private void resetPinAfterLowering() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.showPencilDelayed();
        longPressHandler = null;
        longPressRunnable = null;
    }

    private void createOrderFromRoute() {
        showWarning(true, getString(R.string.progress_dialog_create_order));
        OrderProvider.getInstance().generateGuid();
        OrderProvider.getInstance().setNeedCustomValidate(false);
        createOrder();
    }

    private void showWorkInProgress() {
        costText.setLines(1);
        costText.setGravity(Gravity.START);
        costText.setText(R.string.work_in_progress_title);
        costHintText.setText(R.string.work_in_progress_msg);
        waitProgressShadow.setBackgroundResource(R.color.funds_filling_shadow_color);
        waitProgressShadow.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        costText.setVisibility(View.VISIBLE);
        costHintText.setVisibility(View.VISIBLE);
    }

    public static void callUpdateDepartureCity(MainActivity activity, boolean force) {
        activity.updateDepartureCity(force);
    }

    public static void callOnSettingsLoaded(MainActivity activity, Map map) {
        activity.applyCompanyData((HashMap) map);
    }

    private void initCrewsButton() {
        availableCrewsButton = findViewById(R.id.show_available_crews_button);
        availableCrewsButton.setEnabled(false);
        availableCrewsButton.setVisibility(!isOrderPanelVisible() ? View.INVISIBLE : View.VISIBLE);
        availableCrewsCountText = findViewById(R.id.crews_count);
        findViewById(R.id.crews_clickable).setOnClickListener(this::onCrewsClicked);
        Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_crews, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.crews_img)).setImageDrawable(icon);
    }

    private void onCurrentOrdersClicked(View view) {
        OrderProvider.getInstance().markOrderViewed();
        CurrentOrdersActivity.launch(this, getListType());
    }

    private void waitPinThenResetState() {
        if (pinView.isAddressHidden()) {
            pinView.showAddress(this::resetPinAfterLowering);
        }
    }

    private void handleOrderCreationError(Throwable error) {
        SuggestView dialog = crewSelectDialog;
        if (dialog != null && dialog.isShowing()) {
            crewSelectDialog.dismiss();
        }
        if (error instanceof OrderForCreatingResponse.RouteSuggestException) {
            OrderForCreatingResponse.RouteSuggestException calibrated =
                    (OrderForCreatingResponse.RouteSuggestException) error;
            if (calibrated.getOrderResponse() != null && calibrated.getOrderResponse().getRouteInfo() != null
                    && !CollectionUtils.isEmpty(calibrated.getOrderResponse().getRouteInfo().getRouteSuggests())) {
                showRouteValidationDialog(calibrated.getOrderResponse(), () -> applyRouteInfo(calibrated),
                        this::createOrderFromRoute, null);
            } else {
                OrderState state = OrderProvider.getInstance().getOrderDialog();
                showAttributeErrorDialog(error.getMessage(), state != null && state.areRequiredFieldsFilled(), false,
                        createOrderActionsListener());
            }
        }
        Logger2.getInstance().logError(error);
        showWarning(false, null);
    }

    private void showRouteTransportLoading() {
        costText.setLines(2);
        costText.setGravity(Gravity.CENTER);
        costText.setText(R.string.route_transport_load_msg);
        costHintText.setText(null);
        waitProgressShadow.setBackgroundResource(R.color.route_transport_shadow_color);
        waitProgressShadow.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        costText.setVisibility(View.VISIBLE);
        costHintText.setVisibility(View.VISIBLE);
    }

    public static boolean callShouldContinue(MainActivity activity, Boolean value) {
        return activity.checkAuthState(value);
    }

    public static SingleSource callLoadJaldaToData(JaldaToService service, Map map) {
        return requestBundleOrders(service, map);
    }

    public static Publisher callRetryLoad(MainActivity activity, Flowable errors) {
        return activity.createSpecialRetry(errors);
    }

    private void setupScreen() {
        prepareScreen();

        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

        // Check if the departure address is set
        if (OrderProvider.getInstance().getUncreatedOrder().getDepartureAddress() != null &&
                hasDepartureAddress()) {
            if (OrderProvider.getInstance().getUncreatedOrder().getDepartureAddress() != null && hasDepartureAddress()) {
                pinView.showAddress(null);
            }
        } else {
            pinView.hideAddressWithListener(false, null);
        }

        if (!androidx.core.view.ViewCompat.isAttachedToWindow(mainMenu)) {
            attachView(R.id.main_activity_view_container, mainMenu);
        }

        hideCrewPanels();
        initCrewsButton();

        updateBottomPanel();
        updateMapState();

        // Clear the saved address selection
        provider.setPendingAddress(null);
        provider.setHolder(null);
    }

    private static Single subscribeOrderBundle(JaldaToService service, CreateOrderBundleResponse response) {
        return service.loadOrdersListAsync().subscribeOn(Schedulers.io());
    }

    /**
     * Applies the selected crew type
     */
    private void updateCrewType() {
        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        onCrewTypeChanged(crewType);
        requestCostUpdate();
    }

    private void clearGuidesState() {
        if (GuideState.getInstance().isGuidesEnabled() && GuideState.getInstance().isFirstRun()) {
            synchronized (MainActivity.class) {
                if (mapView != null) {
                    mapView.onDestroy();
                }
                GuidesActivity.start(this, true);
                AnalyticsManager.getInstance().trackRideStart();
            }
        }
    }

    public void hideActionButton() {
        actionButton.setVisibility(View.GONE);
    }

    public void restoreCreatingAddress() {
        PushProvider.getInstance().clearAll();

        AddressBeforeCreating addressBeforeCreating = OrderProvider.getInstance().getDepartureAddress();
        if (addressBeforeCreating != null) {
            // Convert the object to JSON for passing as a string parameter
            Gson gson = new Gson();
            String addressJson = gson.toJson(addressBeforeCreating);

            restartWithMessage(addressJson);
        }

        isCreatingAddress = false;
    }

    protected void showSpTransUnavailableDialog() {
        if (!alertShown) {
            alertShown = true;

            new ConfirmDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.sp_trans_unavailable_msg)
                    .setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, this::onRepeatRequested)
                    .setCancelable(false)
                    .setOnCancelListener(this::clearOrderUpdateFlag)
                    .show(ConfirmDialog.AlertDialogBuilder.defaultOptions());
        }
    }

    @Override
    public void resetRoute() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void onMarkerClick(MapMarkerDescriptor descriptor) {
        // Ignore clicks without a marker or without the menu view
        if (descriptor == null || mainMenu == null) {
            return;
        }

        Integer markerType = descriptor.getMarkerType();
        if (markerType == null) {
            return;
        }

        // Positive marker types are crews shown on the map
        if (markerType.intValue() > 0 && canShowCrews() && !OrderProvider.getInstance().isOrderPrior()) {
            cancelPendingRequests();
            showCrewSelectDialog(markerType);

            Bundle params = new Bundle();

            AnalyticsManager.getInstance().trackCustomEvent("on_main_crew_select_on_map", params);
        } else {
            switch (markerType.intValue()) {
                // Departure address marker
                case -100:
                    // Ignore clicks if the route is active
                    if (RouteManager.getInstance().isRouteActive()) {
                        return;
                    }

                    expandDrawer();
                    mainMenu.selectDepartureAddress();

                    AnalyticsManager.getInstance().trackTariffSelected();

                    Bundle params2 = new Bundle();
                    AnalyticsManager.getInstance().trackCustomEvent("on_departure_marker_click", params2);

                    break;

                // Arrival address marker
                case -101:
                    // Ignore clicks if the route is active
                    if (RouteManager.getInstance().isRouteActive()) {
                        return;
                    }

                    int index = findAddressIndex(descriptor);

                    OrderProvider.getInstance().setCurrentRating(index);

                    resetArrivalMarker();

                    mainMenu.selectArrivalAddress();

                    AnalyticsManager.getInstance().trackLogout();

                    Bundle params = new Bundle();
                    AnalyticsManager.getInstance().trackCustomEvent("on_arrival_marker_click", params);

                    break;

                // Stop address marker
                case -103:
                    // Ignore clicks if the route is active
                    if (RouteManager.getInstance().isRouteActive()) {
                        return;
                    }

                    removeAddressAtMarker(descriptor);

                    mainMenu.selectStopAddress();

                    AnalyticsManager.getInstance().trackProfileClosed();

                    Bundle params3 = new Bundle();
                    AnalyticsManager.getInstance().trackCustomEvent("on_stop_marker_click", params3);

                    break;

                case -108:
                    onStopSelected(descriptor);

                    break;

                case -105:
                    if (RoadEventsManager.getInstance().isCacheValid()) {
                        showRoadEventDialog(descriptor);
                    }

                    break;
            }
        }
    }

    @Override
    public void hideCrewGroups() {
        if (mainMenu == null || mapView == null)
            return;

        if (mainMenu.getPreviousDisplayingType() == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainMenu.setNeedToLoadRouteTransport(false);
        }

        if (mainMenu != null) {
            int addressesCount = OrderProvider.getInstance().getUncreatedOrder().getAddressesCount();
            final boolean hasAssignedCrew = OrderProvider.getInstance().isOrderDriverAssigned();
            final boolean indeterminateCostEnabled = !OrderProvider.getInstance().isPreliminaryCostEnabled();
            mainMenu.setIndeterminateCostState(indeterminateCostEnabled && (addressesCount >= 1 || hasAssignedCrew));
            mainMenu.refreshViews();
        }

        // Fit the map's bottom padding to the menu height
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        if (OrderProvider.getInstance().isPinSelectionEnabled()) {
            if (mainMenu.getDisplayingType() != OrderScreen.SELECTING_DEPARTURE_ADDRESS &&
                    mainMenu.getDisplayingType() != OrderScreen.NOTHING_SELECTED &&
                    mainMenu.getDisplayingType() != OrderScreen.PRE_SCREEN) {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressFocus.ARRIVAL);
                    mapView.moveToAddressType(AddressFocus.ARRIVAL);
                }
            } else {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
                    mapView.moveToAddressType(AddressFocus.DEPARTURE);
                }
            }
        }

        if (mapView != null) {
            if (!RouteManager.getInstance().isRouteActive() && !RouteManager.getInstance().hasRoutes()) {
                // Show crews on the main screen
                mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            } else {
                // Show only stops, buses, and addresses
                mapView.setMarkersDisplayingType(MapLayer.STOPS_BUSES_ADDRESSES);
            }

            mapView.refresh();

            mapTouchLayer.setMapUserInteractionEnabled(true);
        }

        // Show bottomLayout if setting is enabled and buses are not selected
        if (bottomLayout != null) {
            if (MapSettings.getInstance().isEnabled() && !CrewTypesCache.getInstance().isBusesSelected()) {
                ViewTransitions.fadeVisibility(bottomLayout, true, null);
            }
        }

        if (availableCrewsButton != null && isOrderPanelVisible()) {
            availableCrewsButton.setVisibility(View.VISIBLE);
        }

        if (pinView != null) {
            // The pin point depends on the result of isOrderInServiceArea(true); a pending special
            // transport request is reset only on the true branch.
            if (MapSettings.getInstance().isOrderInServiceArea(true)) {
                pinView.setPoint(0);

                if (JaldaToService.getInstance().isRequestPending()) {
                    pinView.resetRequest();
                }
            } else {
                pinView.setPoint(4);
            }

            pinView.refresh();
        }

        updatePinVisibility();

        if (addressTextView != null) {
            if (TextUtils.isEmpty(addressTextView.getText())) {
                updateBottomPanel();
            }
        }

        updateBottomLayout();

        if (JaldaToService.getInstance().isJaldaToSelected()) {
            disposeSubscriptions();
            cancelPendingRunnable();
        } else {
            handleOrderStateFlow();
            if (canShowCrews()) {
                cancelPendingRunnable();
                subscribeBonusCards();
            }
        }

        if (!OrderProvider.getInstance().isPinSelectionEnabled()) {
            if (pinView.getVisibility() == View.VISIBLE) {
                ViewTransitions.fadeVisibility(pinView, false, null);
            }
        } else {
            if (pinView.getVisibility() != View.VISIBLE) {
                // Do not show the pin for buses
                if (!CrewTypesCache.getInstance().isBusesSelected()) {
                    ViewTransitions.fadeVisibility(pinView, true, null);
                }
            }
        }

        updateBonusesBlock();
    }

    public void hidePin() {
        ViewTransitions.fadeVisibility(pinView, false, null);
    }

    @Override
    protected void onLocationResolutionRequired() {
        if (isActivityActive()) {
            hideAddressPanel(true);
            if (CrewTypesCache.getInstance().isBusesSelected()) {
                subject.onNext(Boolean.TRUE);
            }
        }
    }

    @Override
    public void openPaymentScreen() {
        if (SavedAddressesProvider.getInstance().getHolder() == AddressFocus.DEPARTURE) {
            subscribeToTimeZone();
        }
    }

    @Override
    public void closeDetails() {
        // Actions stay disabled until the departure check calls back; onChecksCancelled and
        // onAgreegmentDeclined enable them again.
        mainMenu.setControlsEnabled(false);

        checkDepartureAddress(this::onDepartureChecked);
    }

    public void cancelPendingRunnable() {
        if (delayHandler != null && delayRunnable != null) {
            delayHandler.removeCallbacks(delayRunnable);

            delayHandler = null;
            delayRunnable = null;
        }
    }

    @Override
    public void onConfirmUpdate() {
        PackageManager pm = getApplicationContext().getPackageManager();
        Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(pm) != null) {
            startActivity(intent);

            new Handler(Looper.getMainLooper()).post(this::finishWithResult);
        } else {
            if (isActivityActive()) {
                showMessageView(rootLayout, R.string.play_market_not_exists_error_msg, true);
            }
        }
    }

    public void refreshMapView() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    public void copyInfoToClipboard() {
        String text = TaxiCompanyProvider.getInstance().getInfoText();
        if (!TextUtils.isEmpty(text)) {
            PhoneUtils.copyToClipboard(this, text);
            finishWithResult();
        }
    }

    @Override
    public void refreshStops() {
        OrderProvider provider = OrderProvider.getInstance();
        provider.saveTemplate();

        CurrentOrdersActivity.launch(this, getListType());
    }

    @Override
    public void onLocationReceived() {
        locationReceived = true;

        if (!locationHandled && !OrderProvider.getInstance().isPendingOrderFlag()) {
            CityResolver resolver = CityResolver.getInstance();
            if (resolver.isLocationRequested()) {
                resolver.setLocationRequested(false);
                Location location = resolver.getLastLocation();
                if (location != null) {
                    MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());

                    locationHandled = true;

                    resolver.setLocationRequested(false);

                    if (isYandexMapSelected()) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> moveToPosition(position), 500L);
                    } else {
                        geocodeCurrentPosition(position);
                    }
                }
            }
        }
    }

    @Override
    public void animateCardTransition(View anchor1, View shadow1, View anchor2, View[] extras, int duration, int delay, PropertyAnimation.EndListener callback) {
        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (crewType != null && !crewType.isBusType()) {
            ViewAnimUtils.animateHeaderLayoutReverse(
                    anchor1,
                    shadow1,
                    anchor2,
                    extras,
                    bottomLayout,
                    duration,
                    delay,
                    ViewAnimUtils.computeSlideOffset(
                            ViewAnimUtils.measureHeight(mainMenu.getTabsAndButtonView().getAdditionalGroup()),
                            mainMenu.getCrewTypeViewHeight(),
                            0
                    ),
                    wrapAnimationCallback(callback)
            );
        }
    }

    public void refreshOrderState() {
        resetSessionAndRestart();
    }

    public void refreshMenu() {
        mainMenu.refreshMenu();
    }

    public void refreshBonuses() {
        updateBonusesBlock();
    }

    @Override
    public void hideTransportList() {
        if (mainMenu != null) {
            OrderProvider.getInstance().clearTrackInfo();

            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.refresh();
        }

        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.refreshMenu();
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }

        // Select departure address
        selectAddressType(AddressFocus.DEPARTURE);

        updatePinVisibility();
        updateBottomLayout();

        onPreScreenReady();
    }

    public void showTransportList() {
        if (mainMenu != null) {
            mainMenu.onCrewTypesShown();
        }
    }

    public void showArrivalSelection() {
        mainMenu.setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        mainMenu.refreshMenu();
    }

    public void onPlaceholder() {
    }

    @Override
    public void attachBottomPanel(MainMenuView tabsView) {
        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        // Skip action for buses
        if (crewType != null && !crewType.isBusType()) {
            ViewAnimUtils.showMenuItem(
                    tabsView,
                    bottomLayout,
                    ViewAnimUtils.computeSlideOffset(
                            ViewAnimUtils.measureHeight(tabsView.getAdditionalGroup()),
                            mainMenu.getCrewTypeViewHeight(),
                            0
                    )
            );
        }
    }

    @Override
    protected void onAgreegmentDeclined() {
        if (mainMenu != null) {
            mainMenu.setControlsEnabled(true);
        }
    }

    public void showTabsView() {
        if (mainMenu != null) {
            mainMenu.getTabsAndButtonView().setButtonsShown(true);
        }
    }

    @Override
    public void refreshCrewGroups() {
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
            mapView.refresh();
        }
    }

    @Override
    public void onChecksCancelled() {
        mainMenu.setControlsEnabled(true);
    }

    @Override
    public void animateFadeTransition(View anchor1, View shadow1, View anchor2, View[] extras, int duration, PropertyAnimation.EndListener callback) {
        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        // Skip action for buses
        if (crewType != null && !crewType.isBusType()) {
            ViewAnimUtils.animateHeaderLayout(
                    anchor1,
                    shadow1,
                    anchor2,
                    extras,
                    bottomLayout,
                    mainMenu.getMenuTabsAndButtonView(),
                    duration,
                    ViewAnimUtils.computeSlideOffset(
                            ViewAnimUtils.measureHeight(mainMenu.getTabsAndButtonView().getAdditionalGroup()),
                            mainMenu.getCrewTypeViewHeight(),
                            0
                    ),
                    wrapAnimationCallback(callback)
            );
        }
    }

    @Override
    public void hideBottomPanel() {
        if (AuthManager.getInstance().hasToken()) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
            if (clientInfo != null && clientInfo.isUseRouteTransport()) {
                final RouteManager routeManager = RouteManager.getInstance();

                showRouteTransportLoading();

                disposeSubscriptions();
                if (routeCrewsDisposable != null) {
                    disposables.remove(routeCrewsDisposable);
                }

                CrewsManager.getInstance().reset();
                Disposable handle = routeCrewsDisposable = CrewsManager.getInstance().loadCrewsOnline()
                        .flatMapMaybe(crews -> createRouteSourceForCrews(routeManager, (List) crews))
                        .subscribeOn(Schedulers.io())
                        .debounce(500L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())

                        // Check if the crew type is changed
                        .filter(crewType -> isCrewTypeChanged(this, ((Integer) crewType).intValue()))
                        .observeOn(Schedulers.io())
                        .flatMapMaybe(requestedCrew -> createTariffsObservable(routeManager, (Integer) requestedCrew))
                        .flatMapMaybe(crews -> createCrewsObservable(routeManager, (List) crews))
                        .flatMapMaybe(crews -> createOrdersObservable(routeManager, (List) crews))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(crews -> reloadAll(routeManager, (List) crews),
                                throwable -> routeErrorHandler(this, (Throwable) throwable));

                // The handle is kept and goes into the shared group, so the next call stops this
                // chain before starting another one, and onDestroy stops it.
                disposables.add(handle);
            }
        }
    }

    @Override
    public void applyStatus(AddressFocus type, String pointName) {
        crewTypeSelected = (type != AddressFocus.DEPARTURE && TextUtils.isEmpty(pointName));
    }

    public void applyBottomMargin() {
        ViewTransitions.setBottomMargin(
                bottomLayout, calculateBottomMargin()
        );

        setAvailableCrewsMargin(calculateBottomMargin());
        hideAllPanels(true);
    }

    public void onAddressIndexChanged(AddressIndex addressIndex) {
        if (mainMenu != null) {
            mainMenu.selectAddress(addressIndex);
        }
    }

    @Override
    public void hideSearch() {
        resetSearchState();
    }

    public void setBottomLayoutVisible(boolean visible) {
        final boolean shown = visible & OrderProvider.getInstance().isPinSelectionEnabled();
        bottomLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onAuctionPriceOutOfRange() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.AUCTION);
            mainMenu.refreshMenu();
        }
    }

    @Override
    public void resetCrewTypes() {
        crewTypeSubject.onNext(Boolean.TRUE);

        if (pinView != null) {
            pinView.updatePinPoint(!AuthManager.getInstance().hasToken());
        }

        // Trigger a map refresh when the crew type changes
        if (mapView != null) {
            mapView.refresh();

            if (RouteManager.getInstance().isRouteActive()) {
                mapView.setTouchedByUser(false);
            }
        }

        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

        if (crewType != null
                && !crewType.isInSuperGroup()
                && (crewType.isDeliveryType() || crewType.isPartnerType())) {
            if (pinView != null) {
                ViewTransitions.fadeVisibility(pinView, true, this::setNothingSelectedState);
            }

            if (bottomLayout != null) {
                ViewTransitions.fadeVisibility(bottomLayout, true, null);
            }

            OrderProvider.getInstance().clearTrackInfo();

            if (mapView != null) {
                mapView.refresh();
            }
        }

        if (crewType != null && crewType.isBusType()) {
            startAutoOrder();

            ViewTransitions.fadeVisibility(bonusesButton, false, null);
        } else {
            disposeSubscriptions();

            if (isBonusAvailable()) {
                ViewTransitions.fadeVisibility(bonusesButton, true, null);
            }
        }

        if (mapView != null) {
            mapView.refresh();
        }

        if (JaldaToService.getInstance().isJaldaToSelected()) {
            ViewTransitions.fadeVisibility(availableCrewsButton, false, null);

            OrderProvider.getInstance().clearTrackInfo();

            if (pinView != null) {
                ViewTransitions.fadeVisibility(pinView, true, this::setNothingSelectedState);
            }

            if (bottomLayout != null) {
                ViewTransitions.fadeVisibility(bottomLayout, true, null);
            }

            disposeSubscriptions();
            cancelPendingRunnable();

            if (mapView != null) {
                mapView.refresh();
            }

            // Reset prices
            PaymentController.getInstance().setAuctionFlag(false);
            PaymentController.getInstance().setAuctionCost(0.0);

            if (mainMenu != null) {
                mainMenu.updateRouteTransport();
            }
        } else {
            boolean needShowCrewSelButton;

            // Hide the button for delivery and partner tabs
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType())) {
                needShowCrewSelButton = false;
            } else {
                needShowCrewSelButton = canShowCrews() && !hasActiveOrder() && !isOrderCreating() && crewType != null && !crewType.isBusType();
            }

            if (needShowCrewSelButton) {
                ViewTransitions.fadeVisibility(availableCrewsButton, true, null);
            } else {
                ViewTransitions.fadeVisibility(availableCrewsButton, false, null);
            }

            disposeSubscriptions();
            cancelPendingRunnable();
            handleFirstLaunch();

            handleOrderStateFlow();

            if (crewType == null || !crewType.canUseAuctionOrders()) {
                // Reset prices in the payment controller
                PaymentController.getInstance().setAuctionFlag(false);
                PaymentController.getInstance().setAuctionCost(0.0);

                if (mainMenu != null) {
                    mainMenu.updateRouteTransport();
                }
            }
        }

        // Update shortcuts for a new crew type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }

        currentCrew = CrewTypesCache.getInstance().getSelectedCrewType();

        if (mainMenu != null && mainMenu.isOrderPanelActive()) {
            refreshOrderPanel();
        }

        if (crewTypesSwitch != null && crewType != null && !crewType.isBusType()) {
            if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
                updateCrewTypesSwitch();
            }
        }
    }

    @Override
    protected void onEntranceRequiredConfirmed() {
        if (mainMenu != null) {
            mainMenu.onEntranceFinished();

            mainMenu.refreshViews();
        }
    }

    @Override
    protected void onAgreegmentAccepted() {
        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

        if (mainMenu != null &&
                crewType != null &&
                crewType.isUseClientAgreement() &&
                crewType.getAgreementOfferUrl() != null &&
                !crewType.getAgreementOfferUrl().isEmpty()) {
            final String offerUrl = crewType.getAgreementOfferUrl();
            if (offerUrl != null && !offerUrl.isEmpty()) {
                UrlOpener.openUrl(this, offerUrl, Logger2.getInstance());
            } else {
                showErrorMessage(R.string.download_agreement_error);
            }

        }
    }

    public void animateScale(View view, boolean visible) {
        view.animate()
                .scaleX(visible ? 1f : 0f)
                .scaleY(visible ? 1f : 0f)
                .setDuration(250L);
    }

    @Override
    public void setCrewsEnabled(boolean enabled) {

        if (canShowCrews() && !JaldaToService.getInstance().isJaldaToSelected()) {
            if (availableCrewsButton != null) {
                availableCrewsButton.setVisibility(enabled && isOrderPanelVisible() ? View.VISIBLE : View.GONE);
            }
        } else {
            if (availableCrewsButton != null) {
                availableCrewsButton.setVisibility(View.GONE);
            }
        }
    }

    protected void refreshMenuContent() {
        if (mainMenu != null) {
            mainMenu.refreshMenu();
        }
    }

    @Override
    protected void onReadyToPayChanged() {
    }

    public void updateArrivalViewVisibility() {
        if (availableCrewsButton != null && !isArrivalSelecting()) {
            boolean shouldShow = isOrderPanelVisible();
            availableCrewsButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

    public void showPaymentOptions() {
        if (mainMenu != null) {
            mainMenu.onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    public void onMapTap(MotionEvent event) {
        // Imitates a tap: the same event is dispatched as a press and then as a release.
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchTouch(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchTouch(event);
    }

    public void onPhoneConfirmed() {
        if (rootLayout != null) {
            hideKeyboard(rootLayout);
        }
        if (mainMenu != null) {
            mainMenu.showPreviousState();
        }
    }

    public void onShowMessage(int messageId) {
        showMessageView(rootLayout, messageId, false);
    }

    public void onEntranceRequired() {
        onEntranceRequiredConfirmed();
    }

    public boolean checkEmailForPayment() {
        if (hasEmail()) {
            return true;
        }
        OrderListener.ResultType errorType = OrderListener.ResultType.NO_MAIL_ERROR;
        OrderListener dialog = new OrderListener(errorType);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
        return false;
    }

    public void showAddingPhone() {
        if (rootLayout != null) {
            hideKeyboard(rootLayout);
        }
        if (mainMenu != null) {
            mainMenu.onRequest(OrderStep.ADDING_PHONE);
        }
    }

    public void animatePanels(boolean show) {
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            animateScale(bottomLayout, show);
        }
        if (bradaDexLogo.getVisibility() == View.VISIBLE) {
            animateScale(bradaDexLogo, show);
        }
        if (ordersButton.getVisibility() == View.VISIBLE) {
            animateScale(ordersButton, show);
        }
        if (availableCrewsButton.getVisibility() == View.VISIBLE) {
            animateScale(availableCrewsButton, show);
        }
        if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
            animateScale(crewTypesSwitch, show);
        }
        if (bonusesButton.getVisibility() == View.VISIBLE) {
            animateScale(bonusesButton, show);
        }
    }

    public void onAddCard(String type) {
        AddCardActivity.start(this, type);
    }

    public void onSupportClicked() {
        showSupportScreen();
    }

    public void onAddArrivalClicked() {
        OrderProvider.getInstance().setAddressIndex(AddressIndex.ARRIVAL);
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.ARRIVAL);
            mapView.refresh();
        }
        if (pinView != null) {
            pinView.setPoint(1);
        }
        if (mainMenu != null) {
            mainMenu.selectArrivalAddress();
        }
    }

    @Override
    protected void onBecomeDriver() {
        if (mainMenu != null) {
            mainMenu.onRequest(OrderStep.BECOME_DRIVER);
        }
    }

    @Override
    public void onMapTouched() {
        if (isPreScreenShown()) {
            cancelPendingRunnable();
            delayHandler = new Handler();
            delayRunnable = this::openSearchAfterDelay;
            delayHandler.postDelayed(delayRunnable, 500L);
        }
    }

    @Override
    public void setCrewTypeSwitch(CrewTypesSwitch.SwitchSelection selection) {
        if (crewTypesSwitch != null && selection != null) {
            crewTypesSwitch.setSelection(selection);
            crewTypesSwitch.refresh();
        }
    }

    @Override
    protected void onDrawerClosed() {
        // Восстанавливаем pin address когда возвращаемся на pre-screen
        if (OrderProvider.getInstance().canUseRoute() && isPreScreenShown()) {
            AddressBeforeCreating departure = OrderProvider.getInstance().getDepartureAddress();
            if (pinView.isAddressHidden() && departure != null && departure.withCoordinates()) {
                pinView.showAddress(this::refreshPinAddress);
            }
        }

        if (mainMenu != null && mainMenu.isDragAtTop()) {
            handler.postDelayed(mainRunnable, 500L);
        }
    }

    @Override
    public void onPositionChanged(MapGeoPosition position) {
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            hideAddressPanel(false);
        }

        if (isPreScreenShown()) {
            if (pinView != null && pinView.isAddressHidden() && canShowPinAddress()) {
                pinView.showAddress(this::updatePinForMapMode);
            } else if (pinView != null) {
                pinView.showRequestProgress();
            }
        }

        if (mainMenu != null) {
            mainMenu.postMenuUpdate(false);
        }
    }

    @Override
    public void onDialogResult(boolean itemOk, boolean itemRequested) {
        if (itemRequested) {
            if (mainMenu == null) return;
            AuthActivity.startWithStartMode(this, false);
            mainMenu.onRequest(OrderStep.NOTHING_SELECTED);
            return;
        }

        if (itemOk) {
            if (mapView == null) return;
            double amount = mainMenu.getInvoiceRequestValue();
            ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
            if (client != null && amount > 0.0) {
                createInvoice(new CreateInvoiceParam(client.getId(), amount));
            }
            return;
        }

        if (mainMenu == null) return;
        mainMenu.resetInvoiceRequest();
        mainMenu.onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    protected void onDrawerOpened() {
        if (!pinView.isAddressHidden()) {
            pinView.hideAddress(false);
        }
    }

    public void onResetOrder() {
        OrderProvider.getInstance().clearAddressesFromBackup();
        RouteManager.getInstance().setSelectedRoute(null);
        RouteManager.getInstance().setRouteShown(false);
        RouteManager.getInstance().clear();

        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        CrewType crewType = CrewTypesCache.getInstance().getDefaultCrewType(client);
        if (crewType != null && mainMenu != null) {
            showTabsView();
            JaldaToService.getInstance().setDestinationsEnabled(true);
            mainMenu.updateCrewType(crewType);
        }
        if (mapView != null) mapView.setTouchedByUser(false);
        updateBonusesBlock();
    }

    @Override
    public void onMyLocationClick() {
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
            if (mapView != null) {
                MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                mapView.moveCamera(position, true);
            }
        } else if (!RouteManager.getInstance().isRouteShown()) {
            requestLocationWithCallback(createLocationListener(), true);
        }
    }

    public void openFundsFilling() {
        FundsFillingActivity.start(this, this::onFundsFillingDone);
    }

    public void onFundsAmountEntered(double amount) {
        if (!hasEmail()) {
            OrderListener.ResultType errorType = OrderListener.ResultType.NO_MAIL_ERROR;
            OrderListener dialog = new OrderListener(errorType);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), null, this);
        } else {
            ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
            if (client != null && amount > 0.0) {
                createInvoice(new CreateInvoiceParam(client.getId(), amount));
            }
        }
    }

    public void refreshMap() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    public void requestCostUpdate() {
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.setAddressPanelExpanded(false);
            return;
        }
        if (OrderProvider.getInstance().getDepartureAddress() == null
                && OrderProvider.getInstance().isDestinationMissing()) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.setAddressPanelExpanded(false);
            return;
        }
        if (costRefreshDisposable != null && !costRefreshDisposable.isDisposed()) {
            costRefreshDisposable.dispose();
            costRefreshDisposable = null;
        }
        if (AuthManager.getInstance().hasToken()) {
            if (mainMenu != null) {
                mainMenu.setAddressPanelExpanded(true);
            }
            loadPreliminaryInfo(0L);
        }
        cancelPendingCallbacks();
        scheduleSetup();
    }

    public void reloadPreliminaryInfo() {
        previousCost = getSelectedCost();

        mainMenu.setFooterVisible(false);

        Disposable sub = AuthManager.getInstance().checkToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(granted -> canRequestPreliminaryInfo(this, (Boolean) granted))
                .observeOn(Schedulers.io())
                .flatMap(granted -> createAuthorizedSource((Boolean) granted))
                .flatMap(granted -> loadCrewsForDisplay((Boolean) granted))
                .flatMap(list -> getPreliminaryInfoSingle())
                .flatMap(zone -> getPreliminaryInfoSource().toMaybe())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> showPreliminaryInfoOf(this, (OrderPreliminaryInfo) info),
                        error -> onPreliminaryInfoErrorOf(this, (Throwable) error));
        // Stored in disposables, so onDestroy disposes it. Each call adds one more subscription
        // to the set and never removes it.
        disposables.add(sub);
    }

    public void reloadCrews() {
        cancelPositionSubscription();
        loadCrews();
    }

    public void onMenuHeightChanged(int height) {
        if (mapView != null && height > 0) {
            mapView.setBottomPadding(height);
            mapView.refresh();
        }
    }

    public void onArrivalSelectionStarted() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.ARRIVAL);
            mapView.refresh();

            int index = OrderProvider.getInstance().getSelectedDestinationIndex();
            AddressBeforeCreating arrival = OrderProvider.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(index);
            if (arrival != null && arrival.withCoordinates()) mapView.moveToAddressType(AddressFocus.ARRIVAL);
        }

        if (bottomLayout != null) bottomLayout.setVisibility(View.GONE);
        if (availableCrewsButton != null) availableCrewsButton.setVisibility(View.GONE);
        if (pinView != null) pinView.setPoint(2);
        refreshMapWhileResumed();
    }

    public boolean canShowPinAddress() {
        return mainMenu == null || !mainMenu.isDraggable();
    }

    @Override
    public void onCameraIdle() {
        if (mainMenu != null) {
            mainMenu.postMenuUpdate(false);
        }
    }

    @Override
    protected OrdersHistoryActivity.FinishCallback getOrdersCallback() {
        return () -> updateDisplayState();
    }

    public boolean isPreScreenShown() {
        return mainMenu != null && mainMenu.isPreScreenShown();
    }

    public void openFamily() {
        FamilyActivity.launch(this, this::onFamilyClosed);
    }

    public void onSavedAddressSelected() {
        AddressFocus focus = SavedAddressesProvider.getInstance().getHolder();
        OrderProvider provider = OrderProvider.getInstance();
        if (focus != null) {
            switch (focus) {
                case DEPARTURE:
                    setDepartureSelectingMode();
                    break;
                case ARRIVAL:
                    int interStopIndex = provider.getSelectedDestinationIndex() != -1
                        ? provider.getSelectedDestinationIndex()
                        : (provider.getUncreatedOrder().getDestinationAddressesCount() - 1);
                    if (interStopIndex < provider.getUncreatedOrder().getDestinationAddressesCount() - 1) {
                        enterArrivalSelection();
                    } else {
                        selectArrivalAddress();
                    }
                    break;
            }
        }

        ViewTransitions.fadeVisibility(actionButton, true, null);

        if (mapView != null) {
            CrewTypesCache.getInstance().setCrewTypeSelected(true);
            mapView.setMarkersDisplayingType(MapLayer.PRE_SCREEN_CREWS);
            mapView.refresh();
        }

        hideCrewSelection();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.hideAddress(false);
            ViewTransitions.fadeVisibility(pinView, true, null);
        }

        ViewTransitions.resetBottomMargin(bottomLayout);
        ViewTransitions.fadeVisibility(bottomLayout, true, null);

        // availableCrewsButton is dereferenced with no null check, unlike bottomLayout and pinView.
        if (canShowCrews() && availableCrewsButton.getVisibility() == View.VISIBLE) {
            ViewTransitions.fadeVisibility(availableCrewsButton, false, null);
        }
    }

    @Override
    public void showWarning(boolean show, String text) {
        showProgressDialog(show, text);
    }

    public boolean isMainScreenShown() {
        return mainMenu != null && mainMenu.getDisplayingType() == OrderScreen.NOTHING_SELECTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 421) {
            if (mainMenu != null) {
                mainMenu.resetPagerState();
            }
        } else if (requestCode == 422) {
            handleAddressResult(data);
        } else if (requestCode == 42) {
            handleSelectionResult(data);
        }
        if (requestCode == 457) {
            BaseBundle extras = data.getExtras();
            if (extras != null && extras.getBoolean("change") && mainMenu != null) {
                mainMenu.expandComboAddresses();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mainMenu == null || !mainMenu.handleBackPress()) {
            finishOrExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostType(MenuActivity.HostType.MAIN_ACTIVITY);
        LaunchState.getInstance().setRestoring(savedInstanceState != null);
        initMenu(R.layout.activity_main);

        if (PromotionFacade.getInstance().isCompareLinkReady()) {
            openPromotionScreen();
            new Handler().postDelayed(this::showWelcomeHints, 2000L);
        }

        AppSettings.getInstance().setMainScreenActive(true);

        initMap();
        initViews();
        initBonusesButton();
        setupPin();
        initMapViews();
        initMainMenu();
        initCurrentLocation();
        setupReferralButton();
        initHandler();
        loadCustomizationData();
        refreshDisplayType();
        subscribeTileLoading();
        subscribeToHeight();
        subscribeToVtmInfo();

        setupDrawer();

        trackPreScreenOpen();

        startDebounce();
        startStatusPolling();
        initWaitProgress();

        bindCrewTypesSwitch();
        updateCrewTypesSwitch();
        updateBonusesBlock();
        updateBonusVisibility();
    }

    @Override
    protected void onDestroy() {
        AppLogger.getInstance().log(MainActivity.class, "onDestroy");
        disposables.dispose();
        costRefreshDisposable = null;
        cancelPendingCallbacks();
        cancelPendingRequests();
        cancelPendingRunnable();

        if (mainMenu != null) {
            mainMenu.onDestroyViews();
        }

        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (delayedHandler != null && delayedRunnable != null) {
            delayedHandler.removeCallbacks(delayedRunnable);
            delayedHandler = null;
            delayedRunnable = null;
        }
        if (cityHandler != null && cityRunnable != null) {
            cityHandler.removeCallbacks(cityRunnable);
            cityHandler = null;
            cityRunnable = null;
        }
        LocationProvider.getInstance().stop();
        com.bumptech.glide.Glide.get(this).clearMemory();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (restartPending && mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.refresh();
        }
        if (JaldaToService.getInstance().areDestinationsEnabled() && mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.refresh();
        }
        AppSettings.getInstance().setMainScreenActive(true);
        processIntentExtras();

        if (PromotionFacade.getInstance().isCompareLinkReady()) {
            openPromotionScreen();
            if (pinView != null) {
                pinView.refresh();
            }
        }

        if (mapView == null || !mapView.isMapTypeSelected()) {
            removeMapFromParent();
            initMap();
        }

        ensureDisplayingType();
        updateAddressTypeToSelect();
        startAutoOrder();

        if (isServiceEnabled()) {
            PushProvider.getInstance().setPendingOrderId(null);
            PushProvider.getInstance().setPendingAction(null);
            loadPreliminaryCost();
        }
    }

    @Override
    protected void onPause() {
        hideMap();
        if (longPressHandler != null && longPressRunnable != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressHandler = null;
            longPressRunnable = null;
        }

        if (mapView != null) {
            mapView.pauseUpdates();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            isResumed = false;
        }
        handler.removeCallbacks(mainRunnable);

        if (mainMenu != null) {
            mainMenu.updatePagerLayout();
        }

        disposeSubscriptions();
        cancelPendingRunnable();
        cancelPositionSubscription();
        cancelAddressSubscription();
        CrewsManager.getInstance().stopUpdates();
        pinAwaitingSettle = true;

        unregisterConnectivityReceiver();
        if (mainMenu != null) hideKeyboard(mainMenu);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerConnectivityReceiver();
        isResumed = true;

        if (mainMenu != null) mainMenu.refresh();

        if (mapView != null) {
            if (isPreScreenShown()) {
                mapView.setMarkersDisplayingType(MapLayer.PRE_SCREEN_CREWS);
            } else if (isMainScreenShown()) {
                mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            }

            subscribeToPositions();
            mapView.refresh();

            CrewsManager.getInstance().startUpdates();
            scheduleDelayedCheck();
            loadCrews();
            startOrdersLoading();
            onPreScreenReady();
        }

        updatePinVisibility();
        updateBottomLayout();

        if (OrderProvider.getInstance().getUncreatedOrder().getDepartureAddress() != null) {
            pinAwaitingSettle = true;
        }

        restartToInitial();
        updateBottomPanel();

        if (!PromotionFacade.getInstance().isCompareLinkReady()
                && !OrderProvider.getInstance().hasActiveOrder()
                && !OrderProvider.getInstance().isActiveOrderInProgress()) {
            LocationProvider provider = LocationProvider.getInstance();
            if (!hasCachedPosition() && hasLocationPermissions() && !initialLoadDone) {
                initialLoadDone = true;
                updateDepartureFromCurrentPosition();
                checkPermissionsAndLocation();
            } else {
                AppLogger.getInstance().logEvent(getClass(), "Initial_load", "coords exists");
                if (!CityResolver.getInstance().isCitySelected()) {
                    if (provider.getLastLocation() != null) {
                        Location lastLocation = provider.getLastLocation();
                        if (lastLocation != null) {
                            MapGeoPosition lastPos = new MapGeoPosition(lastLocation.getLatitude(), lastLocation.getLongitude());
                            if (cityCirclePending || isCityCircleValid()) {
                                cityCircleShown = true;
                                if (mapView != null) mapView.setNeedToMoveCamera(false);
                                geocodeCurrentPosition(lastPos);
                            }
                        } else {
                            moveToCityCircle();
                        }
                    } else {
                        moveToCityCircle();
                    }
                } else if (cityCirclePending || isCityCircleValid()) {
                    CityInfo city = VtmSelector.getInstance().getSelectedCity();
                    if (city != null) {
                        CityInfo.Circle2 circle = city.getCityCircle();
                        if (circle != null && circle.hasCoordinates()) {
                            MapGeoPosition target = new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
                            cityCircleShown = true;
                            if (mapView != null) mapView.setNeedToMoveCamera(false);
                            geocodeCurrentPosition(target);
                        }
                    }
                }
            }
        }
        scheduleDelayedUpdate();
        openMenu();
        if (costRefreshDisposable == null) {
            loadPreliminaryInfo(0L);
        }
        addressSubscription = OrderProvider.getInstance().getAddressesChangeSubject()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(changed -> requestCostUpdate(), error -> Logger2.getInstance().logException((Throwable) error));
        hideKeyboard(rootLayout);

        currentCrewType = CrewTypesCache.getInstance().getSelectedCrewType();

        if (mainMenu != null && PaymentController.getInstance().getPaymentOptions().isPaymentTypeChanged()) {
            mainMenu.resetPagerState();
            PaymentController.getInstance().getPaymentOptions().setPaymentTypeUnChanged();
        }

        if (lastRouteInfo != null) {
            crewTypesSwitch.chooseBus();
        }
        updateBonusesBlock();
    }

    @Override
    protected void onStart() {
        super.onStart();
        subscribeToConnection();
        scheduleDelayedCheck();
        int extra = Build.VERSION.SDK_INT;
        if (hasRequiredPermissions()) {
            subscribePermissions();
        }
        if (extra >= 25) {
            loadLastAddress();
            updateShortcuts();
        }
        refreshScreenState();
        addLayoutListener();
        setupScreen();
        if (mapView != null) {
            mapView.resumeUpdates();
            mapView.subscribeGeocoding();
            if (isMainScreenShown()) {
                mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            } else if (isPreScreenShown()) {
                mapView.setMarkersDisplayingType(MapLayer.PRE_SCREEN_CREWS);
            }
            if (!OrderProvider.getInstance().isDestinationMissing()) {
                mapView.enableGeocoding();
            }
            mapView.refresh();
        }
        if (NewsManager.getInstance().isHasActionItems() &&
                NewsManager.getInstance().isVisible() &&
                AuthManager.getInstance().hasToken()) {
            NewsActivity.start(this, true, 1, -1, true);
        }
        trackScreenMode();
        checkReferralCode();
        if (mainMenu != null) {
            CrewType special = CrewTypesCache.getInstance().getSelectedCrewType();
            if (special != null) {
                JaldaToService.getInstance().setDestinationsEnabled(special.isJaldaTo());
            }
            if (mainMenu.getDisplayingType() == OrderScreen.BUS_SELECTED && special != null
                    && !special.isBusType() && !special.isJaldaTo()) {
                mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            }
            mainMenu.hideMenuLabels();
        }
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            pinView.hideAddress(false);
        }
        subscribeToPairs();
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.pauseUpdates();
        }
        if (loadingDisposable != null && !loadingDisposable.isDisposed()) {
            disposables.remove(loadingDisposable);
            loadingDisposable = null;
        }
        super.onStop();
    }

    public void onRouteTransportAvailable() {
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (client != null && client.isUseRouteTransport()) {
            RouteManager.getInstance().setRouteTransportMode(true);
            refreshTabsView();
            if (mainMenu != null) {
                if (mainMenu.isBusSelected()) {
                    mainMenu.setNeedToLoadRouteTransport(true);
                    mainMenu.updateCrewType(CrewTypesCache.getInstance().createBusesCrewType());
                    hideBottomPanel();
                } else {
                    mainMenu.setNeedToLoadRouteTransport(true);
                    mainMenu.updateCrewType(CrewTypesCache.getInstance().createBusesCrewType());
                }
            }
            updateBonusesBlock();
        }
    }

    @Override
    public void hideWarning() {
        Handler mainHandler = new Handler();
        mainHandler.post(() -> detachMainMenu());
    }

    public void onGeocodingStarted() {
        mainMenu.postMenuUpdate(true);
        actionButton.setEnabled(false);
    }

    @Override
    public void clearCache() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.ARRIVAL);
            mapView.refresh();
            AddressBeforeCreating destAddr = OrderProvider.getInstance().getDestinationAddress();
            if (destAddr != null && destAddr.withCoordinates()) {
                mapView.moveToAddressType(AddressFocus.ARRIVAL);
            }
        }
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        if (availableCrewsButton != null) {
            availableCrewsButton.setVisibility(View.GONE);
        }
        if (pinView != null) {
            pinView.setPoint(1);
        }
        refreshMap();
    }

    @Override
    public void choosePaymentCash() {
        super.choosePaymentCash();
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
            OrderProvider.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }
        if (PaymentController.getInstance().isNotPaymentBlocked() && mainMenu != null) {
            mainMenu.onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    public boolean isMainMenuShown() {
        return mainMenu != null && mainMenu.isSelectingAddress();
    }

    public void hidePinAddress() {
        if (isMainScreenShown()) {
            handler.removeCallbacks(mainRunnable);
            if (pinView != null && !pinView.isAddressHidden()) {
                pinView.hideAddressWithListener(true, () -> onPinAddressHidden());
            }
        } else if (isPreScreenShown()) {
            Handler slideHandler = new Handler();
            slideHandler.postDelayed(() -> restorePinAfterDelay(), 1750L);
        }
    }

    public void onCrewTypesLoaded() {
        cancelPendingRunnable();
        disposeSubscriptions();
        refreshOrderState();
        if (JaldaToService.getInstance().isJaldaToAllowed()) {
            ordersButton.setVisibility(View.VISIBLE);
        } else {
            ordersButton.setVisibility(pendingCount + orderCount <= 0 ? View.GONE : View.VISIBLE);
        }
        onCrewTypeChanged(CrewTypesCache.getInstance().getSelectedCrewType());
        updateCrewTypesSwitch();
        updateBonusesBlock();
    }

    @Override
    public void setMenuState(OrderScreen screen) {
        if (screen == null) {
            return;
        }
        switch (screen) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS:
                boolean changed = OrderProvider.getInstance()
                        .getUncreatedOrder().isAddressChanged();
                if (pinView != null && changed) {
                    OrderProvider.getInstance().getUncreatedOrder().setAddressChanged(false);
                    if (!OrderProvider.getInstance().isOrderPriceFixed()) {
                        pinView.startMinutesProgress();
                        disposeSubscriptions();
                        cancelPendingRunnable();
                        refreshOrderState();
                    }
                }
                lockDrawerMenu();
                break;
            case NOTHING_SELECTED:
                unlockDrawerMenu();
                break;
            default:
                lockDrawerMenu();
                break;
        }
    }

    @Override
    public void onMapTouch(MotionEvent ev) {
        if (mapTouchLayer == null || mapView == null || pinView == null) {
            return;
        }
        if (mapTouchLayer.isBackTouch(ev)) {
            onBackPressed();
            return;
        }
        if (mapTouchLayer.handleTouch(ev)) {
            return;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !mapTouchLayer.isMultiTouchDown()) {
            if (handler != null && mainRunnable != null) {
                handler.removeCallbacks(mainRunnable);
            }
            if (longPressHandler != null && longPressRunnable != null) {
                longPressHandler.removeCallbacks(longPressRunnable);
            }
            if (mapView != null) {
                if (RouteManager.getInstance().isRouteActive()) {
                    mapView.setTouchedByUser(true);
                }
                mapView.setTouchedByUser(true);
            }
            AppSettings.getInstance().setMapTouchReleased(false);
            AppSettings.getInstance().setGeocodeDone(false);
            pinView.setGeocodeInProgress(true);
            cancelPendingRunnable();
            if (isMainScreenShown()) {
                if (MapSettings.getInstance().isEnabled() && isLocationProviderEnabled()) {
                    pendingGeocode = true;
                    if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(true);
                    }
                    onMapMoveStarted();
                } else if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(false);
                }
            } else if (isPreScreenShown()) {
                if (mapView != null) {
                    pendingGeocode = true;
                    mapView.setCanGeocodeFromMapPosition(true);
                }
                onMapMoveStarted();
            } else if (isMainMenuShown() && mapView != null) {
                mapView.setCanGeocodeFromMapPosition(true);
                pinView.startMinutesProgress();
                resetGeocodeState();
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP && !mapTouchLayer.isMultiTouchUp()) {
            AppSettings.getInstance().setMapTouchReleased(true);
            cancelPendingRequests();
            if (longPressHandler != null && longPressRunnable != null) {
                longPressHandler.removeCallbacks(longPressRunnable);
                longPressHandler = null;
                longPressRunnable = null;
            }
            if (isMainMenuShown()) {
                longPressHandler = new Handler();
                longPressRunnable = () -> waitPinThenFinish();
                longPressHandler.postDelayed(longPressRunnable, 1750L);
            } else if (isPreScreenShown()) {
                if (mainMenu != null && crewSelectionPending) {
                    handler.removeCallbacks(mainRunnable);
                    handler.postDelayed(mainRunnable, 500L);
                }
                longPressHandler = new Handler();
                longPressRunnable = () -> waitPinThenClear();
                longPressHandler.postDelayed(longPressRunnable, 1750L);
            } else if (isMainScreenShown()) {
                if (mainMenu != null && crewSelectionPending) {
                    handler.removeCallbacks(mainRunnable);
                    handler.postDelayed(mainRunnable, 500L);
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (longPressHandler != null && longPressRunnable != null) {
                longPressHandler.removeCallbacks(longPressRunnable);
                longPressHandler = null;
                longPressRunnable = null;
            }
            if (isMainScreenShown()) {
                if (mainMenu != null && crewSelectionPending) {
                    handler.removeCallbacks(mainRunnable);
                    handler.postDelayed(mainRunnable, 500L);
                }
                Handler resetHandler = new Handler();
                resetHandler.postDelayed(() -> refreshIfNeeded(), 1750L);
            } else if (isPreScreenShown()) {
                longPressHandler = new Handler();
                longPressRunnable = () -> waitPinThenResetState();
                longPressHandler.postDelayed(longPressRunnable, 1750L);
                if (OrderProvider.getInstance().isDestinationMissing() || pendingGeocode) {
                    pendingGeocode = false;
                    cancelRoute();
                }
            }
        }
        if (ev.getAction() != MotionEvent.ACTION_CANCEL) {
            dispatchTouch(ev);
        }
    }

    @Override
    public void showPaymentOptions(MapLayer layerType) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(layerType);
            mapView.refresh();
        }
    }

    @Override
    public void onRoadEventRequested(MotionEvent ev) {
        if (RoadEventsManager.getInstance().isCacheValid() &&
                AuthManager.getInstance().hasToken() &&
                RoadEventsManager.getInstance().getEventTypes() != null &&
                RoadEventsManager.getInstance().getEventTypes().size() > 0) {
            MapGeoPosition geo = mapView.screenToGeoPosition(ev.getX(), ev.getY());
            AddressSelectListener dialog = new AddressSelectListener();
            dialog.setListener(this);
            dialog.setPosition(geo);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    protected void onOffline() {
        if (!isNetworkReady()) {
            showPaymentFailureDialog();
        }
    }

    @Override
    public void onCityChanged(CityInfo city) {
        if (!isMainMenuShown() && canSwitchCity(city)) {
            CityInfo matched = findMatchingCity(city);
            CrewTypesCache.getInstance().clearFilteredLists();
            CityInfo resolved = resolveCity(matched);
            if (resolved != null) {
                CrewTypesCache.getInstance().clearSortedLists();
                if (isCurrentCityName(resolved.getName())) {
                    switchToCity(matched);
                } else {
                    saveCityToSettings(resolved);
                }
                if (mainMenu != null) {
                    mainMenu.refreshMenu();
                }
                if (!isMainMenuShown()) {
                    // The pin point depends on whether the order is in the service area: 4 when
                    // isOrderInServiceArea returns false, 0 when it returns true.
                    if (!MapSettings.getInstance().isOrderInServiceArea(true)) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.refresh();
                    }
                }
            } else if (isCityChanged(matched)) {
                if (!isMainMenuShown()) {
                    if (!MapSettings.getInstance().isOrderInServiceArea(true)) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.refresh();
                    }
                }
                if (mainMenu != null) {
                    mainMenu.refreshMenu();
                }
            }
        } else {
            if (!isMainMenuShown()) {
                if (!MapSettings.getInstance().isOrderInServiceArea(true)) {
                    if (pinView != null) {
                        pinView.setPoint(4);
                        pinView.refresh();
                    }
                } else if (pinView != null) {
                    pinView.setPoint(0);
                    pinView.refresh();
                }
            }
            pendingCity = city;
        }
        ListCrewTypes filtered = CrewTypesCache.getInstance().getFilteredCrewTypes();
        if (filtered != null) {
            List<CrewType> types = filtered.getCrewTypes();
            if (types != null && types.size() == 1) {
                CrewType hidden = types.get(0);
                if (hidden != null && hidden.isHidden()) {
                    CrewTypesCache.getInstance().updateSelection();
                }
            }
        }
        if (cityHandler != null && cityRunnable != null) {
            cityHandler.removeCallbacks(cityRunnable);
            cityHandler = null;
            cityRunnable = null;
        }
        cityHandler = new Handler();
        cityRunnable = () -> updateCrewType();
        cityHandler.postDelayed(cityRunnable, 150L);
    }

    @Override
    public void collapseDrawer() {
        if (OrderProvider.getInstance().isDestinationMissing()) {
            if (pinView != null && !pinView.isAddressHidden()) {
                showPaymentOptions(MapLayer.MAIN_SCREEN_CREWS);
                pinView.hideAddressWithListener(true, () -> updatePinVisibility());
            }
        } else {
            updatePinVisibility();
        }
    }

    @Override
    public void expandDrawer() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.refresh();
            AddressBeforeCreating departureAddr = OrderProvider.getInstance().getDepartureAddress();
            if (departureAddr != null && departureAddr.withCoordinates()) {
                mapView.moveToAddressType(AddressFocus.DEPARTURE);
            }
        }
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        if (availableCrewsButton != null) {
            availableCrewsButton.setVisibility(View.GONE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
        refreshMap();
        Handler h = new Handler();
        h.postDelayed(() -> hidePinIfNeeded(), 500L);
    }

    public void onFinishRequested() {
        finishWithResult();
    }

    @Override
    protected void onOnline() {
        if (isNetworkReady()) {
            dismissErrorDialog();
        }
    }

    @Override
    public void detachBottomPanel(MainMenuView mainMenu) {
        CrewType selected = CrewTypesCache.getInstance().getSelectedCrewType();
        if (selected != null && !selected.isBusType()) {
            int spacingPx = (int) this.getResources().getDimension(R.dimen.normal_margin);
            ViewAnimUtils.animateMenuItem(mainMenu, bottomLayout,
                    JaldaToService.getInstance().areDestinationsEnabled(),
                    ViewAnimUtils.computeSlideOffset(ViewAnimUtils.measureHeight(mainMenu.getAdditionalGroup()),
                            this.mainMenu.getCrewTypeViewHeight(), spacingPx));
        }
    }

    protected void subscribeTileLoading() {
        Disposable d = OrdersHistoryMapper.getInstance()
                .syncOrdersHistory()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.cleanUp())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(() -> noOp(),
                        ErrorLogger.getInstance()::logException);
        disposables.add(d);
    }

    public void resetGeocodeState() {
        List active = CrewsManager.getInstance().getPendingCrews();
        if (active != null && !active.isEmpty()) {
            pinView.startMinutesProgress();
        }
        if (isMainScreenShown() || isPreScreenShown()) {
            if (!crewSelectionPending) {
                mainMenu.collapse();
                hideAllPanels(false);
            }
            crewSelectionPending = true;
            handler.removeCallbacks(mainRunnable);
        }
        if (!pinView.isAddressHidden()) {
            pinView.hideAddress(true);
        }
    }

    @Override
    public void onAutoSelected() {
        OrderProvider.getInstance().restoreAddresses();
        UncreatedOrder uncreated = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreated != null) {
            uncreated.setDepartureTimeNow(true);
            uncreated.setDepartureTime(new Date());
            OrderProvider.getInstance().setUncreatedOrder(uncreated);
        }
        RouteManager.getInstance().setSelectedRoute(null);
        RouteManager.getInstance().setRouteTransportMode(false);
        RouteManager.getInstance().clear();
        List<CrewType> types = CrewTypesCache.getInstance().getAllCrewTypeList();
        if (types != null && !types.isEmpty()) {
            CrewType first = types.get(0);
            if (first != null && mainMenu != null) {
                CrewTypesCache.getInstance().selectCrewType(first);
                showTabsView();
                JaldaToService.getInstance().setDestinationsEnabled(false);
                mainMenu.updateCrewType(first);
            }
        }
        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }
        updateBonusesBlock();
    }

    public void showJaldaToOptions() {
        mainMenu.setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        mainMenu.refreshMenu();
    }

    @Override
    public void onMapLoaded() {
        if (mainMenu != null) {
            mainMenu.setNeedToLoadRouteTransport(false);
            mainMenu.postMenuUpdate(false);
        }
        if (pinView != null) {
            boolean logged = AuthManager.getInstance().hasToken();
            pinView.updatePinPoint(!logged);
            pinView.setGeocodeInProgress(false);
        }
        if (pinView != null && (isPreScreenShown() || isMainMenuShown())) {
            if (pinView.isAddressHidden() && canShowAddress()) {
                pinView.setShowPencil(isPreScreenShown());
                pinView.showAddress(() -> refreshPin());
            } else {
                Handler h = new Handler();
                h.postDelayed(() -> redrawPin(), 200L);
            }
        }
        if (SavedAddressesProvider.getInstance().getHolder() == AddressFocus.DEPARTURE) {
            subscribeToTimeZone();
        }
        disposeSubscriptions();
        cancelPendingRunnable();
        startAutoOrder();
        updatePinVisibility();
        updateBottomLayout();
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
        }
        actionButton.setEnabled(true);
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            hideAddressPanel(true);
        }
    }

    public void refreshMainMenu() {
        if (mainMenu != null) {
            mainMenu.showJaldaTo();
        }
    }

    public void clearPendingFlag() {
        isCreatingAddress = false;
    }

    public void showStopsBusesAddresses() {
        if (mainMenu != null) {
            mainMenu.refreshCrewTypes();
        }
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapLayer.STOPS_BUSES_ADDRESSES);
            mapView.enableGeocoding();
            mapView.refresh();
        }
    }

    //region helpers

    private boolean isInteractive() {
        return isActivityActive() && pinView != null;
    }

    private void updateOrdersCounter() {
        updateOrdersBadge(null);
    }

    private void closeCurrentStep() {
        mainMenu.onCancel();
    }

    private boolean isStillVisible() {
        return isActivityActive() && !isFinishing();
    }

    private void detachMenuView(MainMenuView2 menu) {
        showWarning(false, null); // the warning the menu asked for (hideWarning); the menu stays on the screen
    }

    private void runDelayedCheck() {
        if (isActivityActive()) {
            clearStalePromotionCache();
        }
    }

    private void onCodeActivationError(Throwable throwable) {
        PromotionFacade.getInstance().setCheckInProgress(false);
        Logger2.getInstance().logException(throwable);
    }

    private void onProfileLoaded() {
        checkReferralCode();
    }

    private void applySwitchState(boolean state) {
        setCrewTypeSwitch(state ? CrewTypesSwitch.SwitchSelection.BUS : CrewTypesSwitch.SwitchSelection.AUTO);
    }

    private void resetStateAfterRefresh() {
        resetDisplayingState();
        refreshMap();
    }

    private void prepareForOrder() {
        OrderProvider.getInstance().generateGuid();
    }

    private void updatePromotionViews() {
        updateBonusesBlock();
        updateBonusVisibility();
    }

    private void updatePaymentInfo() {
        if (mainMenu != null) {
            mainMenu.refreshViews();
        }
    }

    private void hideAddressPanel(boolean animate) {
        if (animate) {
            ViewTransitions.fadeVisibility(bottomLayout, false, null);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    private void resume() {
        if (isActivityActive()) {
            refreshMainScreen();
        }
    }

    private void startCostRefreshTimer(long seconds) {
        costRefreshDisposable = Observable.interval(seconds, seconds, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> requestCostUpdate(), error -> Logger2.getInstance().logException(error));
        disposables.add(costRefreshDisposable);
    }

    private void updateCostDelayed(long delay) {
        if (delayedHandler != null && delayedRunnable != null) {
            delayedHandler.removeCallbacks(delayedRunnable);
        }
        delayedHandler = new Handler(Looper.getMainLooper());
        delayedRunnable = this::requestCostUpdate;
        delayedHandler.postDelayed(delayedRunnable, delay);
    }

    private void showCrewsList() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.SELECTING_CREW);
        }
        loadCrews();
    }

    private void hideAllPanels(boolean animate) {
        hideAddressPanel(animate);
        ViewTransitions.fadeVisibility(availableCrewsButton, false, null);
    }

    private void refreshMainScreen() {
        showMainScreen();
        updateMapControls();
    }

    private boolean canOpenOrderForm() {
        return mainMenu != null && isMainScreenShown() && !OrderProvider.getInstance().isDestinationMissing();
    }

    private void openOrderForm() {
        mainMenu.setDisplayingType(OrderScreen.PRE_SCREEN);
        refreshDisplayType();
    }

    private boolean shouldUseCurrentLocation() {
        return hasLocationPermissions() && CityResolver.getInstance().getLastLocation() != null;
    }

    private void attachFragmentView(int containerId, MapViewBase view) {
        attachView(containerId, view);
    }

    private void clearRequestState() {
        PromotionFacade.getInstance().setCheckInProgress(false);
    }

    private void refreshRoute() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void refreshPanels() {
        updateBottomLayout();
        updateArrivalViewVisibility();
    }

    private boolean isOrderInProgress() {
        return OrderProvider.getInstance().getOrdersCount() > 0;
    }

    private boolean isCityCircleValid() {
        CityInfo city = VtmSelector.getInstance().getSelectedCity();
        return city != null && city.getCityCircle() != null && city.getCityCircle().hasCoordinates();
    }

    private void hideWaitProgress() {
        waitProgressShadow.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        costText.setVisibility(View.GONE);
        costHintText.setVisibility(View.GONE);
    }

    private boolean hasActiveOrder() {
        return OrderProvider.getInstance().hasActiveOrder();
    }

    private void resetCrewViews() {
        resetCrewTypes();
        hideCrewGroups();
    }

    private void checkRouteTransport() {
        checkRouteTransportLoaded();
    }

    private boolean hasValidDeparture() {
        AddressBeforeCreating departure = OrderProvider.getInstance().getDepartureAddress();
        return departure != null && departure.withCoordinates();
    }

    private boolean canShowPin() {
        return !CrewTypesCache.getInstance().isBusesSelected();
    }

    private static boolean isSilentError(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    private static boolean shouldIgnoreError(MainActivity activity, Throwable error) {
        return activity.isFinishing();
    }

    private void applyMetadata(HashMap<String, String> metadata) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        AnalyticsManager.getInstance().trackCustomEvent("metadata", bundle);
    }

    private void updateCrewMarkers() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void onPinRaisedOnMainScreen() {
        mainMenu.collapse();
    }

    private void refreshMapMarkers() {
        updateCrewMarkers();
    }

    private void onBottomLayoutShown() {
        applyBottomMargin();
    }

    private void updateMapControls() {
        setLocationButtonEnabled(hasLocationPermissions());
        updateBottomLayout();
    }

    private boolean canShowAvailableCrews() {
        return canShowCrews() && isMainScreenShown();
    }

    private boolean canSelectAddressByPin() {
        return OrderProvider.getInstance().isPinSelectionEnabled() && isPreScreenShown();
    }

    private void hideRouteTransport() {
        RouteManager.getInstance().setRouteTransportMode(false);
        showTabsView();
        hideLoadingViews();
    }

    private void clearRouteTransport() {
        if (mapView != null) {
            mapView.clearMap(true);
        }
    }

    private void refreshRouteTransport() {
        showRouteTransportLoading();
    }

    private void refreshTransportControls() {
        updateMapControls();
    }

    private void refreshCrewTypes() {
        updateCrewTypesSwitch();
        refreshCrewGroups();
    }

    private void retryTogglePaymentOptions() {
        togglePaymentOptions();
    }

    /**
     * The special transport order was refused for its attributes: the attributes step opens.
     */
    private void onTransportErrorConfirmed() {
        mainMenu.setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ATTRS);
        mainMenu.refreshMenu();
    }

    private void onTransportErrorDeclined() {
        mainMenu.setControlsEnabled(true);
    }

    private void onTransportErrorDismissed() {
        onTransportErrorDeclined();
    }

    private void setMapFollowing(boolean follow) {
        AppSettings.getInstance().setFollowLocation(follow);
    }

    private void createOrder() {
        runOrderChecks(passed -> {
            if (passed) {
                startCrewSelection(true);
            } else {
                showWarning(false, null);
            }
        });
    }

    private void prepareScreen() {
        hideWaitProgress();
        updateAddressTypeToSelect();
    }

    private boolean hasDepartureAddress() {
        return OrderProvider.getInstance().getDepartureAddress() != null;
    }

    private void hideCrewPanels() {
        hideCrewGroups();
        ViewTransitions.fadeVisibility(availableCrewsButton, false, null);
    }

    private void updateMapState() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(isPreScreenShown() ? MapLayer.PRE_SCREEN_CREWS : MapLayer.MAIN_SCREEN_CREWS);
        }
    }

    private void onRepeatRequested() {
        alertShown = false;
        loadBundles(true);
    }

    private void resetArrivalMarker() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void onDepartureChecked(boolean ok) {
        mainMenu.setControlsEnabled(true);
        loadBundles(ok);
    }

    private void resetSearchState() {
        if (mainMenu != null) {
            mainMenu.expandComboAddresses();
        }
    }

    /**
     * With buses selected, the route transport of the city is loaded half a second later; a
     * repeated call replaces the pending one.
     */
    private void startAutoOrder() {
        disposeAutoOrder();
        if (CrewTypesCache.getInstance().isBusesSelected()) {
            autoOrderDisposable = Observable.timer(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> hideBottomPanel(), error -> Logger2.getInstance().logException(error));
            disposables.add(autoOrderDisposable);
        }
    }

    private boolean isOrderCreating() {
        return OrderProvider.getInstance().isOrderCreating();
    }

    private void refreshOrderPanel() {
        mainMenu.refreshViews();
    }

    private boolean isArrivalSelecting() {
        return mainMenu != null && mainMenu.getDisplayingType() == OrderScreen.SELECTING_ARRIVAL_ADDRESS;
    }

    private boolean hasEmail() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        return info != null && !TextUtils.isEmpty(info.getEmail());
    }

    private void showSupportScreen() {
        callSupport();
    }

    private void openSearchAfterDelay() {
        if (isPreScreenShown()) {
            selectAddressType(AddressFocus.ARRIVAL);
        }
    }

    private void updatePinForMapMode() {
        updatePinVisibility();
    }

    private void onFundsFillingDone() {
        refreshBonuses();
        refreshPaymentMethods();
    }

    private void scheduleSetup() {
        setupHandler = new Handler(Looper.getMainLooper());
        pendingRunnable = this::setupScreen;
        setupHandler.postDelayed(pendingRunnable, 500L);
    }

    private void selectArrivalAddress() {
        selectAddressType(AddressFocus.ARRIVAL);
    }

    private void openPromotionScreen() {
        NewsActivity.start(this, true, 1, -1, true);
    }

    private void showWelcomeHints() {
        GuidesActivity.start(this, false);
    }

    private void setupDrawer() {
        unlockDrawerMenu();
    }

    private void startDebounce() {
        subscribeToCrewTypeChanges();
    }

    private void processIntentExtras() {
        PromotionFacade.getInstance().handleIntent(getIntent());
        applyRouteInfo();
    }

    private void ensureDisplayingType() {
        resetDisplayingTypeIfNeeded();
    }

    private void loadPreliminaryCost() {
        loadPreliminaryInfo();
    }

    private boolean hasCachedPosition() {
        return MapSettings.getInstance().getPosition() != null;
    }

    private void openMenu() {
        if (mainMenu != null) {
            refreshMenu();
        }
    }

    private boolean hasRequiredPermissions() {
        return hasFinePermissions();
    }

    private void refreshScreenState() {
        refreshDisplayType();
        updatePinVisibility();
    }

    private void refreshTabsView() {
        showTabsView();
    }

    private void onPinAddressHidden() {
        updatePinVisibility();
    }

    private void restorePinAfterDelay() {
        if (pinView != null && isPreScreenShown()) {
            pinView.showAddress(null);
        }
    }

    private void onMapMoveStarted() {
        cancelPendingRunnable();
        if (pinView != null) {
            pinView.setGeocodeInProgress(true);
        }
    }

    private void refreshIfNeeded() {
        if (AppSettings.getInstance().isNeedsRefresh()) {
            refreshMap();
        }
    }

    private boolean canSwitchCity(CityInfo city) {
        return city != null && !isOrderInProgress();
    }

    private CityInfo resolveCity(CityInfo city) {
        return city != null ? findMatchingCity(city) : null;
    }

    private boolean isCurrentCityName(String name) {
        CityInfo current = VtmSelector.getInstance().getSelectedCity();
        return current != null && current.getName() != null && current.getName().equals(name);
    }

    private void switchToCity(CityInfo city) {
        applyCitySelection(city);
        moveToCityCenter(true);
    }

    private void saveCityToSettings(CityInfo city) {
        VtmSelectionStore.saveCity(city);
    }

    private boolean isCityChanged(CityInfo city) {
        return city != null && !isCurrentCityName(city.getName());
    }

    private boolean canShowAddress() {
        return !OrderProvider.getInstance().isDestinationMissing() || isPreScreenShown();
    }

    @Override
    public void cancelRoute() {
        OrderProvider.getInstance().clearTrackInfo();
        resetRoute();
    }

    private static boolean canRequestPreliminaryInfo(MainActivity activity, Boolean granted) {
        return granted && activity.isPreScreenShown();
    }

    private SingleSource processCreatedOrder(PaymentController controller, OrderForCreatingResponse response) {
        return controller.getGpayUpdateResult();
    }

    /**
     * The selected crew type's id for each new crew list; nothing while no type is selected.
     */
    private static MaybeSource createRouteSourceForCrews(RouteManager manager, List crews) {
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        return type != null ? Maybe.just(type.getCrewTypeId()) : Maybe.empty();
    }

    private static MaybeSource createRouteSourceForCount(RouteManager manager, Integer count) {
        return Maybe.fromCallable(manager::getRoutes);
    }

    private static boolean isCrewTypeChanged(MainActivity activity, int crewTypeId) {
        CrewType current = activity.currentCrewType;
        activity.currentCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        return current == null || current.getCrewTypeId() != crewTypeId;
    }

    @Override
    public void onRetryClicked() {
        loadCustomizationData();
    }

    @Override
    public void onNeutralClicked() {
        closeScreen();
    }

    @Override
    public void onCallClicked() {
        callSupportAndExit();
    }

    @Override
    public void onCityOfferClicked() {
        SelectCityActivity.startSelectCityAtStart(this);
        finish();
    }

    @Override
    public void setPageIndex(int index) {
        resetPager();
    }

    @Override
    public void showOrderDetails() {
        updatePinVisibility();
        refreshRoute();
    }

    @Override
    public void setRouteLocked(boolean locked) {
        if (mapView != null) {
            mapView.setFollowEnabled(locked);
        }
    }

    /**
     * The amount entered for an invoice.
     */
    @Override
    public void setRouteDistance(double distance) {
        onFundsAmountEntered(distance);
    }

    @Override
    public void reloadData() {
        refreshAll();
    }

    @Override
    public void showLoading() {
        showRouteTransportLoading();
    }

    @Override
    public void clearSelection() {
        OrderProvider.getInstance().setSelectedCrew(null);
        refreshMapMarkers();
    }

    @Override
    public void startOrdersTimer() {
        requestCostUpdate();
    }

    @Override
    public void refreshOrders() {
        startAutoOrder();
    }

    @Override
    public void pauseUpdates() {
        disposeSubscriptions();
    }

    @Override
    public void updateTabs() {
        showTabsView();
    }

    @Override
    public void showCrewGroupDetails() {
        refreshCrewGroups();
    }

    @Override
    public void showCrewsEmpty() {
        hideCrewPanels();
    }

    @Override
    public void handleBack() {
        if (mainMenu != null) {
            mainMenu.handleBackPress();
        }
    }

    @Override
    public boolean canGoBack() {
        return !isMainScreenShown();
    }

    @Override
    public void showErrorMessage(String message) {
        showSnackbar(rootLayout, message, true);
    }

    @Override
    public void onStart2() {
        setupScreen();
    }

    @Override
    public void dismissDialogs() {
        dismissAllDialogs();
    }

    @Override
    public void onBusSelected() {
        setBusSelectedState();
    }

    @Override
    public void onSpecialSelected() {
        CrewTypeUtils.enableJaldaToIfAllowed();
        mainMenu.onRequest(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
    }

    // MainMenuView2.MainMenuActions, beyond MainMenuView's actions.

    public void onDisplayingTypeChanged() {
        updateAddressTypeToSelect();
        updatePinVisibility();
    }

    public void setMapControlsEnabled(boolean enabled) {
        setLocationButtonEnabled(enabled);
    }

    public void onCrewsRequested() {
        loadCrews();
    }

    public void onAddressEditingStarted() {
        updateAddressTypeToSelect();
    }

    public void onMapSearchStarted() {
        updatePinVisibility();
        updateMapControls();
    }

    public void onMapSearchTabSelected() {
        updateAddressTypeToSelect();
    }

    public void showEntranceEditor() {
        onEntranceRequired();
    }

    public void createOrderNow() {
        createOrderFromRoute();
    }

    public void onMainMenuShown() {
        updatePinVisibility();
        updateBottomLayout();
    }

    public void openMyOrders() {
        onCurrentOrdersClicked(null);
    }

    public void resumeOrder() {
        handleOrderStateFlow();
    }

    @Override
    public void onCrewSelected(CrewInfo crewInfo) {
        OrderProvider.getInstance().setSelectedCrew(crewInfo);
        openCrewSelection();
    }

    /**
     * The order request failed and the user asked to send it again.
     */
    void repeatLastRequest() {
        createOrderFromRoute();
    }

    /**
     * A sync of the orders with the server finished (true) or failed.
     */
    private static void onLoadingChanged(MainActivity activity, Boolean synced) {
        if (synced) {
            activity.updateOrdersCounter();
        }
    }

    //endregion
}
