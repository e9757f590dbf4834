/*
 * Lets the user enter, pick or clear the departure, arrival and stop addresses of a taxi order
 * from a main-menu panel, storing them in the order held by OrderProvider or, when one is set, in
 * an UpdatedOrder being edited. refresh decides which container holds the editable input and which
 * holds the compact summary, based on displayType and workMode, then fills both from the order and
 * lists favorites and history. Typed text flows through RxJava chains bound in onAttachedToWindow:
 * it is debounced, length-filtered, searched, de-duplicated and shown in the recycler. Clicking an
 * item or submitting stores the address, and commitInputAddress then tells the listener to cancel
 * or refocus. The subscriptions and queryEditor exist only between attach and detach, and the
 * callbacks share the suggestion, street, placeId and readiness fields.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.map.model.AddressFocus;
import app.map.model.DisplayingAddress;

import analytics.AnalyticsManager;

import city.CityResolver;


import io.reactivex.processors.PublishProcessor;

import io.reactivex.Observable;
import io.reactivex.Single;

import geocoding.AddressSourceType;
import geocoding.TextNormalizer;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.logging.Logger2;

import io.reactivex.functions.Consumer;

import menu.BaseMenuView;

import app.order.OrderProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.LayoutAnimator;
import ru.zenrenix.taxophone.view.adapters.SuggestedAddressAdapter;

import settings.AppSettings;

import app.transport.special.JaldaToService;

import tellato.VtmSelector;

/**
 * Combined addresses view for departure and arrival with stops support.
 */
public class MenuComboAddressesView extends BaseMenuView {
    /**
     * Enum describing what kind of address view is displayed.
     */
    @Keep
    public enum DisplayType {
        DEPARTURE, // Departure address entry
        STOP, // Stop address entry
        ARRIVAL // Arrival address entry
    }

    /**
     * Enum describing the current work mode.
     */
    @Keep
    public enum WorkMode {
        USUAL, // Usual mode
        ORDER_EDIT // Editing the addresses of an existing order
    }

    /** Listener used to fire events from current view. */
    public interface AddressesListener {
        /** Called when address input is finished */
        void onCancel();

        /** Called instead of onCancel when input is finished and the order has stops */
        void onFocusRequested();

        /** Called with the current query of the given address field */
        void onSearchQuery(AddressFocus direction, String searchQuery);

        /** Called when the scroll state of the suggestion list changes */
        void onScrollPositionChanged(boolean hasMoreItemsToBelowRow, boolean hasMoreItemsAboveRow);

        /** Called when an address is picked from the suggestion list */
        void onAddressSelected();

        /** Called when a round trip is built from the current addresses */
        void onRoundTripCreated();

        /** Called with the city resolved for the selected address */
        void onCityInfoChanged(CityInfo cityInfo);

        /** Called when the open map button is clicked */
        void onOpenMapClicked();

        /** Called when the favorite button is clicked */
        void onFavoriteClicked();
    }

    /**
     * The editable field. refreshAddressViews moves it between the departure and arrival
     * containers, and several methods cast it to AddressInputView, so it must remain the instance
     * created in findViews.
     */
    private AddressPresentationView addressInputView;
    /**
     * A non-interactive summary of the address not being edited; clicking it toggles which address
     * is edited.
     */
    private AddressPresentationView compactAddressView;
    private RecyclerView addressRecycler;
    private TextView nothingFoundView;
    private FrameLayout departureContainer;
    private FrameLayout arrivalContainer;
    private ImageButton swapButton;
    private ImageView favoriteButton;
    private ImageButton addButton;
    private FrameLayout openMapContainer;
    private TextView openMapButton;

    /**
     * Holds DisplayingAddress items whose positions match suggestedAddresses, because
     * onSuggestionItemClick uses an adapter position to index that list.
     */
    private SuggestedAddressAdapter addressAdapter;
    private AddressesListener listener;
    /**
     * Chooses which address the input edits; setDisplayType changes it without refreshing.
     */
    private DisplayType displayType = DisplayType.DEPARTURE;
    private WorkMode workMode = WorkMode.USUAL;

    /**
     * Collects every subscription made by the bind methods and loadSavedAddresses;
     * onDetachedFromWindow clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The last keyboard height computed by adjustForKeyboard, in pixels. The starting value of -1
     * lets the first measured height that differs from it update the margin.
     */
    private int keyboardOffset = -1;
    private LayoutAnimator transitionAnimator;
    /**
     * The same instance must be passed to add and to remove, so it is built once in initViews.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * The full height against which the visible window frame is compared; it stays 0 until
     * setScreenHeight is called.
     */
    private int screenHeight;
    /**
     * Set when an item in the list is clicked. While it is false, commitInputAddress treats text
     * that differs from the stored address as a typed address. It is reset after every commit
     * attempt.
     */
    private boolean suggestionsRequested;
    /**
     * commitInputAddress proceeds only while this is true. It becomes false when a query passes
     * debounce and filtering, and true once results, an error or the favorites list arrive.
     */
    private boolean resultsReady;

    /**
     * DisplayingAddress lists built by loadAddressLists; refreshSuggestionList shows the saved
     * items before the history items.
     */
    private List historyAddressItems;
    private List savedAddressItems;

    /**
     * Created on attach and nulled on detach. onSuggestionItemClick pushes the input title into it
     * so that bindSearchObservable runs the search again with a place id.
     */
    private PublishProcessor<String> queryEditor;
    /**
     * The raw SuggestedAddress items behind the adapter. A null or empty list makes
     * onSuggestionItemClick rebuild it from the adapter, and commits null it.
     */
    private ArrayList suggestedAddresses;
    /**
     * Wall-clock time in milliseconds of the last submit that isThrottled let through.
     */
    private long lastSubmitTime;
    /**
     * True after a street from one of the listed geocoders is clicked; together with
     * selectedSuggestion it switches searchAddresses to a house-only query.
     */
    private boolean streetSelected;
    private SuggestedAddress selectedSuggestion;
    /**
     * The house query last built by searchAddresses; it is dropped when the typed text no longer
     * contains its street name.
     */
    private AddressForOnlyHousesSearch houseSearchQuery;
    /**
     * Set from a clicked item when settings use place ids. A second click while it is set clears
     * it, as do showCachedSuggestions, onSearchFailed, clearAddress and detach.
     */
    private String placeId;
    /**
     * When false, commitInputAddress still stores addresses but sends neither onCancel nor
     * onFocusRequested.
     */
    private boolean finishEventEnabled = true;
    /**
     * When the order has stops, this makes a departure commit request focus instead of cancelling.
     */
    private boolean returnToTrack;
    /**
     * When non-null, the address setters read from this order instead of the uncreated order.
     */
    private UpdatedOrder updatedOrder;

    /**
     * Both constructors inflate and wire the subviews at once; the Rx bindings wait until the view
     * is attached.
     */
    public MenuComboAddressesView(Context context) {
        super(context);
        initViews();
    }

    public MenuComboAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Used as the error consumer of the submit chain, so a failing submit is logged rather than
     * thrown.
     */
    private static void logError(Throwable t) {
        Logger2.getInstance().logException(t);
    }

    /** Click listener of the swap button */
    private void onSwapClick(View v) {
        swapAddresses();
    }

    /**
     * Runs when the swap animation ends. It reloads both views with no redraw, redraws each once,
     * closes input, flips the edited side along with the saved-address holder, and then refreshes.
     */
    private void swapDisplayType() {
        if (compactAddressView != null) compactAddressView.resetView();
        if (addressInputView != null) {
            addressInputView.resetView();
        }

        // Passing false defers the redraw to the updateView calls below, so each view is drawn
        // only once.
        setDepartureAddress(false);
        setArrivalAddress(false);

        if (compactAddressView != null) compactAddressView.updateView();
        if (addressInputView != null) {
            addressInputView.updateView();
            addressInputView.finishInput();
        }

        // STOP has no case, so while a stop is edited the type stays as it is and only the refresh
        // runs.
        switch (displayType) {
            case DEPARTURE:
                displayType = DisplayType.ARRIVAL;
                SavedAddressesProvider.getInstance().setHolder(AddressFocus.ARRIVAL);
                break;
            case ARRIVAL:
                displayType = DisplayType.DEPARTURE;
                SavedAddressesProvider.getInstance().setHolder(AddressFocus.DEPARTURE);
                break;
        }
        refresh();
    }

    /** Sends event when the addresses are swapped */
    private void notifySwap() {
        String EVENT_ADDRESSES_SWAP = "on_addresses_swap";
        AnalyticsManager.getInstance().trackCustomEvent(EVENT_ADDRESSES_SWAP, new Bundle());
    }

    /** Click listener of the favorite button */
    private void onFavoriteClick(View v) {
        // The keyboard is hidden only when a listener exists, but the analytics event is sent in
        // every case.
        if (listener != null) {
            hideKeyboard(addressInputView);
            listener.onFavoriteClicked();
        }

        notifyFavoriteClick();
    }

    /** Sends event when the favorite button is clicked */
    private void notifyFavoriteClick() {
        String EVENT_FAVORITE_BTN_CLICK = "on_favorite_btn_click";
        AnalyticsManager.getInstance().trackCustomEvent(EVENT_FAVORITE_BTN_CLICK, new Bundle());
    }

    /** Sends event when a round trip is built */
    private void sendRoundTripEvent() {
        String EVENT_ROUND_TRIP = "on_round_trip";
        AnalyticsManager.getInstance().trackCustomEvent(EVENT_ROUND_TRIP, new Bundle());
    }

    /** Returns current address focus regarding selected display mode */
    private AddressFocus getAddressDirection() {
        // STOP is searched as an arrival, because it is not DEPARTURE.
        return displayType == DisplayType.DEPARTURE ? AddressFocus.DEPARTURE : AddressFocus.ARRIVAL;
    }

    /**
     * findViews must run first, because the click, recycler, scroll and compact setup reference
     * the views and the adapter it creates.
     */
    private void initViews() {
        /* inflate layout */
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_combo_addresses_view, this, true);
        findViews();

        /* click listeners */
        setupClickListeners();

        /* address swap animator */
        transitionAnimator = new LayoutAnimator();

        setupRecycler();

        // Built here but registered only in onAttachedToWindow, and removed on detach.
        layoutListener = getLayoutListener();
        setupScrollListener();

        setupCompactClick();
    }

    private void findViews() {
        departureContainer = findViewById(R.id.departure_address_container);
        arrivalContainer = findViewById(R.id.arrival_address_container);
        swapButton = findViewById(R.id.addresses_swap_icon);
        swapButton.setImageDrawable(BitmapUtils.getTintedStateDrawable(R.drawable.ic_address_swap, R.color.order_history_text_color, R.color.settings_text_color));
        favoriteButton = findViewById(R.id.add_favorite_address_btn);
        addButton = findViewById(R.id.addresses_add_icon);
        addButton.setImageDrawable(BitmapUtils.getTintedStateDrawable(R.drawable.icon_add, R.color.accent, R.color.accent_darken));
        openMapContainer = findViewById(R.id.open_map_button_container);
        openMapButton = findViewById(R.id.open_map_button);
        openMapButton.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getDrawable(R.drawable.ic_address_from_map), null, null, null);

        // The compact and input views are built in code rather than inflated; refreshAddressViews
        // adds them to the containers. Both start non-interactable.
        CompoundSimpleTextView compoundView = new CompoundSimpleTextView(getContext());
        compactAddressView = compoundView;
        compoundView.setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        compactAddressView.setInteractable(false);

        addressInputView = new AddressInputView(getContext());
        addressInputView.setInteractable(false);
        addressRecycler = findViewById(R.id.address_recycler);
        nothingFoundView = findViewById(R.id.suggested_nothing_found);
        nothingFoundView.setText(R.string.suggested_nothing_found_msg);
        // Stays hidden until a search returns an empty list.
        nothingFoundView.setVisibility(GONE);
    }

    private void setupClickListeners() {
        openMapContainer.setOnClickListener(this::onOpenMapClick);
        swapButton.setOnClickListener(this::onSwapClick);
        favoriteButton.setOnClickListener(this::onFavoriteClick);
        addButton.setOnClickListener(this::onAddStopClick);
    }

    private void setupRecycler() {
        // Both singletons are captured once and passed to every item click.
        OrderProvider orderProvider = OrderProvider.getInstance();
        AppSettings settings = AppSettings.getInstance();

        addressRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        addressAdapter = new SuggestedAddressAdapter();
        addressRecycler.setAdapter(addressAdapter);
        // The over-scroll effect is turned on only for API levels above R; R and lower get none.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            addressRecycler.setOverScrollMode(OVER_SCROLL_ALWAYS);
        } else {
            addressRecycler.setOverScrollMode(OVER_SCROLL_NEVER);
        }

        // A click hands only the adapter position onward, and that position is used to index
        // suggestedAddresses.
        addressAdapter.setOnItemClickListener(position ->
                onSuggestionItemClick(settings, orderProvider, position));
    }

    /** Swaps departure and arrival, or builds a round trip when that mode applies */
    private void swapAddresses() {
        // Two outcomes. In round-trip mode with departure A and arrival B, the list becomes A, B
        // and a copy of A. Otherwise the departure becomes the last address and the destination
        // becomes the first. With no uncreated order, only the animation runs.
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();

            if (isRoundTripMode()) {
                List<AddressBeforeCreating> newAddresses = new ArrayList<>();
                AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
                AddressBeforeCreating arrival = uncreatedOrder.getDestinationAddress();

                if (departure != null && arrival != null) {
                    newAddresses.add(departure);
                    newAddresses.add(arrival);
                    newAddresses.add(new AddressBeforeCreating(departure));
                    uncreatedOrder.setAddresses(newAddresses);

                    // The listener hears of the round trip before the analytics event is sent.
                    if (listener != null) listener.onRoundTripCreated();
                    sendRoundTripEvent();
                }
            } else {
                // A null list is replaced, but the local variable is still null, so this pass
                // swaps nothing.
                if (addresses == null) {
                    uncreatedOrder.setAddresses(new ArrayList<>());
                }

                if (addresses != null && !addresses.isEmpty()) {
                    AddressBeforeCreating first = addresses.get(0);
                    // With one address [A], the departure becomes a new empty address and A
                    // becomes the destination.
                    AddressBeforeCreating last = addresses.size() > 1 ?
                            addresses.get(addresses.size() - 1) :
                            new AddressBeforeCreating();
                    uncreatedOrder.setDepartureAddress(last);
                    uncreatedOrder.setDestinationAddress(first);
                    notifySwap();
                }
            }
        }

        // Runs whether or not anything was swapped; swapDisplayType runs once the animation
        // finishes.
        transitionAnimator.animateSwap(departureContainer, arrivalContainer, () -> swapDisplayType());
    }

    /** Replaces an address with an empty title by a new empty address */
    private static SuggestedAddress ensureTitleNotNull(SuggestedAddress it) {
        // An empty title is replaced by a new SuggestedAddress(""), so every submitted blank looks
        // the same downstream. getTitle must not return null here.
        if (it.getTitle().isEmpty()) {
            return new SuggestedAddress("");
        }

        return it;
    }

    /** @return true if more than a second has passed since the last accepted submit */
    private boolean isThrottled(SuggestedAddress it) {
        // Acts as a filter: true lets a submit through. The time is stored only when a submit
        // passes. With the previous accepted submit at time T, submits at T+600 ms and T+1200 ms
        // go as follows: the first is dropped (600 is not above 1000) and the second passes (1200
        // is above 1000).
        long now = new Date().getTime();
        if (now - lastSubmitTime > 1000) { /* Only 1 address can be submitted per 1s */
            lastSubmitTime = now;
            return true;
        } else {
            return false;
        }
    }

    /** Saves a submitted address for the current field */
    private void onSuggestionSelected(SuggestedAddress s) {
        // Every type commits once after the switch; STOP saves nothing here.
        switch (displayType) {
            case DEPARTURE:
                // The departure goes through saveSuggestedAddress, which drops or ignores empty
                // addresses depending on the order.
                saveSuggestedAddress(s);
                break;
            case ARRIVAL:
                // The arrival is written at the provider's current destination index, with
                // "search" as its source.
                saveDestinationAddress(new AddressBeforeCreating(s, "search"));
                break;
        }
        commitInputAddress();
    }

    private void setupCompactClick() {
        compactAddressView.setOnClickListener(this::onCompactViewClick);
    }

    private void onCompactViewClick(View v) {
        toggleDisplayType();
    }

    /**
     * A stop keeps its type. Focus is requested after refresh so that the input already sits in
     * its new container.
     */
    private void toggleDisplayType() {
        if (displayType == DisplayType.DEPARTURE) {
            displayType = DisplayType.ARRIVAL;
        } else if (displayType == DisplayType.ARRIVAL) {
            displayType = DisplayType.DEPARTURE;
        }

        refresh();
        AddressInputView input = (AddressInputView) addressInputView;
        input.getFocus();
    }

    /** Click listener of the open map button */
    private void onOpenMapClick(View v) {
        if (listener != null) {
            listener.onOpenMapClicked();
        }
    }

    /** Click listener of the add stop button */
    private void onAddStopClick(View v) {
        // prepareNewStop must run before the type change, so that the refresh and the arrival
        // setter read the new index.
        prepareNewStop();
        setDisplayType(DisplayType.STOP);
        refresh();
        // Resets the input after refresh has placed it in the arrival container, then redraws it.
        addressInputView.resetInput();
        addressInputView.updateView();
    }

    private void prepareNewStop() {
        // Sets the current index to the destination count. With two destinations this gives index
        // 2, one past the last existing index 1.
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        if (order != null) {
            int destinationAddressesCount = order.getDestinationAddressesCount();
            OrderProvider.getInstance().setCurrentRating(destinationAddressesCount);
        }
    }

    /**
     * Reads from the edited order when one is set, otherwise from the provider's uncreated order.
     */
    private void setDepartureAddress(boolean needReloadMenuView) {
        if (updatedOrder != null) {
            setDepartureAddressForUpdatedOrder(needReloadMenuView);
        } else {
            setDepartureAddressForUncreatedOrder(needReloadMenuView);
        }
    }

    private void setDepartureAddressForUncreatedOrder(boolean reloadView) {
        // Works on child 0, which refreshAddressViews places there. When the container is empty,
        // nothing changes.
        if (departureContainer.getChildCount() <= 0) {
            return;
        }

        View container = departureContainer.getChildAt(0);
        if (container instanceof AddressPresentationView) {
            AddressPresentationView tiView = (AddressPresentationView) container;
            tiView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
            UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();

                // An empty stored address is shown as no address (null) rather than as a blank
                // entry.
                if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                    tiView.setAddress(new DisplayingAddress(departureAddress));
                } else {
                    tiView.setAddress(null);
                }

                // Any list selection left on the view is cleared each time the stored address is
                // loaded.
                tiView.setSelectedAddress(null);

                if (reloadView) {
                    tiView.updateView();
                }
            }

            // Focusable is only ever turned on here, for the edited side; it is not turned off.
            if (displayType == DisplayType.DEPARTURE) {
                container.setFocusable(true);
            }
        }
    }

    private void setDepartureAddressForUpdatedOrder(boolean reloadView) {
        if (departureContainer.getChildCount() <= 0) {
            return;
        }

        View container = departureContainer.getChildAt(0);
        if (container instanceof AddressPresentationView) {
            AddressPresentationView tiView = (AddressPresentationView) container;
            tiView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
            if (updatedOrder != null) {
                AddressBeforeCreating departureAddress = updatedOrder.getDepartureAddress();

                if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                    tiView.setAddress(new DisplayingAddress(departureAddress));
                } else {
                    tiView.setAddress(null);
                }

                tiView.setSelectedAddress(null);

                if (reloadView) {
                    tiView.updateView();
                }
            }

            if (displayType == DisplayType.DEPARTURE) {
                container.setFocusable(true);
            }
        }
    }

    private void setArrivalAddress(boolean reloadView) {
        if (updatedOrder != null) {
            setArrivalAddressForUpdatedOrder(reloadView);
        } else {
            setArrivalAddressForUncreatedOrder(reloadView);
        }
    }

    /**
     * In the edited order, -1 from getSelectedArrivalIndex means the main destination. The address
     * type becomes NONE while the departure is edited, unlike the uncreated-order version.
     */
    private void setArrivalAddressForUpdatedOrder(boolean reloadView) {
        if (arrivalContainer.getChildCount() <= 0) {
            return;
        }

        View container = arrivalContainer.getChildAt(0);
        if (container instanceof AddressPresentationView) {
            AddressPresentationView tiView = (AddressPresentationView) container;
            AddressBeforeCreating destinationAddress;

            tiView.setAddressType(displayType == DisplayType.ARRIVAL ? AddressPresentationView.AddressType.ARRIVAL
                : displayType == DisplayType.STOP ? AddressPresentationView.AddressType.STOP
                : AddressPresentationView.AddressType.NONE);
            if (updatedOrder != null) {
                int currentRating = updatedOrder.getSelectedArrivalIndex();

                if (currentRating == -1) {
                    destinationAddress = updatedOrder.getDestinationAddress();
                } else {
                    destinationAddress = updatedOrder.getDestinationAddressAtIndex(currentRating);
                }

                if (destinationAddress != null && !destinationAddress.isEmptyAddress()) {
                    tiView.setAddress(new DisplayingAddress(destinationAddress));
                } else {
                    tiView.setAddress(null);
                }

                tiView.setSelectedAddress(null);

                if (reloadView) {
                    tiView.updateView();
                }
            }
        }

        if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
            container.setFocusable(true);
        }
    }

    private void setArrivalAddressForUncreatedOrder(boolean reloadView) {
        if (arrivalContainer.getChildCount() <= 0) {
            return;
        }

        View container = arrivalContainer.getChildAt(0);
        if (container instanceof AddressPresentationView) {
            AddressPresentationView tiView = (AddressPresentationView) container;
            AddressBeforeCreating destinationAddress;

            // default comes before ARRIVAL and DEPARTURE also maps to ARRIVAL, so only STOP gives
            // a different type.
            switch (displayType) {
                default:
                case ARRIVAL:
                    tiView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                    break;
                case STOP:
                    tiView.setAddressType(AddressPresentationView.AddressType.STOP);
                    break;
                case DEPARTURE:
                    tiView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                    break;
            }
            final UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                int currentRating = OrderProvider.getInstance().getCurrentRating();

                // -1 selects the main destination. Any other index shows a 1-based stop number, so
                // index 0 is labelled 1.
                if (currentRating == -1) {
                    destinationAddress = uncreatedOrder.getDestinationAddress();
                } else {
                    destinationAddress = uncreatedOrder.getDestinationAddressAtIndex(currentRating);
                    tiView.setStopIndex(currentRating + 1);
                }

                if (destinationAddress != null && !destinationAddress.isEmptyAddress()) {
                    tiView.setAddress(new DisplayingAddress(destinationAddress));
                } else {
                    tiView.setAddress(null);
                }

                tiView.setSelectedAddress(null);

                if (reloadView) {
                    tiView.updateView();
                }
            }
        }

        if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
            container.setFocusable(true);
        }
    }

    /**
     * Three paths. A street item starts house search and keeps the input open. When a place id is
     * set, the search runs again. Any other item is stored in the edited field and committed.
     */
    private void onSuggestionItemClick(AppSettings settings,
        OrderProvider orderProvider,
        int position) {

        settings.setItemSelected(false);
        // In edit mode the listener is told only after the address has been stored, in the
        // branches below.
        if (listener != null && workMode != WorkMode.ORDER_EDIT) {
            listener.onAddressSelected();
        }

        // When no search ran, the list shows favorites and history, so the raw list is rebuilt
        // from the adapter items to keep positions aligned. toSuggestedList skips null entries.
        if (suggestedAddresses == null || suggestedAddresses.isEmpty()) {
            suggestedAddresses = new ArrayList<>();
            suggestedAddresses.addAll(toSuggestedList(addressAdapter.getAddresses()));
        }
        // Marks that the input came from the list, so commitInputAddress does not also save the
        // text as a typed address.
        suggestionsRequested = true;

        // An out-of-range position ends the method here, after the listener was told and the flag
        // was set, and without finishing input.
        if (position >= suggestedAddresses.size()) {
            return;
        }
        SuggestedAddress adrDetailed = (SuggestedAddress) suggestedAddresses.get(position);
        // Only when settings use place ids: a first click stores the item's id, and a click while
        // one is held clears it.
        if (settings.usesPlaceId()) {
            if (placeId == null) {
                placeId = adrDetailed.getPlaceId();
            } else {
                placeId = null;
            }
        }
        // Only the four listed geocoder types enter house search; a street from any other source
        // clears the street state, so the next search uses plain text. In both cases the item is
        // marked for house search and shown as selected, and nothing is stored.
        if (adrDetailed.isStreetAddress()) {
            if (adrDetailed.getGeocodingType() == AddressSourceType.GeocodingType.TAXI_MASTER ||
                adrDetailed.getGeocodingType() == AddressSourceType.GeocodingType.LOCAL ||
                adrDetailed.getGeocodingType() == AddressSourceType.GeocodingType.GOOGLE ||
                adrDetailed.getGeocodingType() == AddressSourceType.GeocodingType.DOUBLE_GIS) {

                selectedSuggestion = adrDetailed;
                streetSelected = true;
            } else {
                selectedSuggestion = null;
                streetSelected = false;
            }
            adrDetailed.setNeedToSearchHouses(true);
            settings.setSelectedCity(adrDetailed.getCity());
            addressInputView.setSelectedAddress(adrDetailed);
            addressInputView.updateView();
            setAddButtonEnabled(true);
        } else if (hasPlaceId()) {
            settings.setSelectedCity(adrDetailed.getCity());
            setAddButtonEnabled(true);
            if (queryEditor != null) {
                queryEditor.onNext(addressInputView.getAddressTitle());
            }
        } else {
            // The city is taken from the item's subtitle. One copy serves both the departure and
            // the destination branches.
            AddressBeforeCreating newDepartureCopy = new AddressBeforeCreating(adrDetailed, "search");
            newDepartureCopy.setCity(adrDetailed.getSubtitle());
            switch (displayType) {
                case DEPARTURE:
                    if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                            updatedOrder.setDepAddress(newDepartureCopy);
                            if (listener != null) listener.onAddressSelected();
                        }
                    } else {
                        UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();
                        if (uncreatedOrder != null) {
                            // Details of the current departure are copied onto the new one before
                            // it replaces that departure in the order.
                            orderProvider
                                .copyAddressDetails(newDepartureCopy, orderProvider.getDepartureAddress());
                            uncreatedOrder.setDepartureAddress(newDepartureCopy);
                            orderProvider.setUncreatedOrder(uncreatedOrder);
                        }
                        // Told again once the departure is stored: the call above ran before it,
                        // and the listener looks up the time zone of the stored departure.
                        if (listener != null) listener.onAddressSelected();
                    }
                    addressInputView.setSelectedAddress(adrDetailed);
                    addressInputView.updateView();
                    setAddButtonEnabled(true);
                    if (listener != null) {
                        // The city is resolved from the new departure, and the listener is called
                        // only when a city is found.
                        CityInfo cityInfo = CityResolver.getInstance().findCity(newDepartureCopy, true);
                        if (cityInfo != null) {
                            listener.onCityInfoChanged(cityInfo);
                        }
                    }
                    break;
                case ARRIVAL:
                case STOP:
                    // Stops and arrivals both go to the provider's current destination index, or
                    // to the edited order's selected index.
                    saveDestinationAddress(newDepartureCopy);
                    addressInputView.setSelectedAddress(adrDetailed);
                    addressInputView.updateView();
                    if (listener != null && workMode == WorkMode.ORDER_EDIT) {
                        listener.onAddressSelected();
                    }

                    setAddButtonEnabled(true);
                    break;
            }

            // A favorite is marked by a non-null name: a non-empty name sends the favorite event,
            // anything else the suggested event.
            if (newDepartureCopy.isFavorite()) {
                AnalyticsManager.getInstance().trackAppUpdated();
            }

            String EVENT_SUGGESTED_ADDRESS_SELECT = "on_suggested_address_select";
            String EVENT_FAVORITE_ADDRESS_SELECT = "on_favorite_address_select";
            String eventName = newDepartureCopy.getName() != null
                && !newDepartureCopy.getName().isEmpty() ?
                EVENT_FAVORITE_ADDRESS_SELECT :
                EVENT_SUGGESTED_ADDRESS_SELECT;
            AnalyticsManager.getInstance().trackCustomEvent(eventName, new Bundle());
            // Runs only on the store path; street and place-id clicks leave the input open for
            // more typing.
            commitInputAddress();
        }
        // Reached on every path except the out-of-range return, including the street and place-id
        // paths.
        addressInputView.finishInput();
    }

    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return this::adjustForKeyboard;
    }

    private void setupScrollListener() {
        addressRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);  // 1 for down
                boolean canScrollUp = recyclerView.canScrollVertically(-1); // -1 for up
                if (listener != null) {
                    // When the list cannot scroll either way, the first value is reported as true.
                    // For example, both checks false reports (true, false); otherwise the real
                    // values pass through.
                    listener.onScrollPositionChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    private void bindClearObservable() {
        if (addressInputView instanceof AddressInputView) {
            AddressInputView ai = (AddressInputView) addressInputView;

            // Clearing touches views and order state, so results are observed on the main thread.
            Observable<SuggestedAddress> clear = ai.getAddressClearObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

            Disposable search = clear.subscribe(this::clearAddress, Logger2.getInstance()::logException);
            disposables.add(search);
        }
    }

    private void bindSubmitObservable() {
        if (addressInputView instanceof AddressInputView) {
            AddressInputView ai = (AddressInputView) addressInputView;
            // Submits pass at most once per second, have blank titles normalised, and are stored
            // by onSuggestionSelected. There is no observeOn, so the handler runs on whatever
            // thread emits.
            Disposable search = ai.getAddressSubmitObservable()
                .filter(this::isThrottled)
                .map(MenuComboAddressesView::ensureTitleNotNull)
                .subscribe(this::onSuggestionSelected, MenuComboAddressesView::logError);
            disposables.add(search);
        }
    }

    private void bindContentObservable() {
        if (addressInputView instanceof AddressInputView) {
            AddressInputView ai = (AddressInputView) addressInputView;

            // onSearchTextChanged sees every trimmed value before the 500 ms debounce, so the
            // listener follows each keystroke. Repeated text and text below the minimum length are
            // dropped. The UI resets and the loader shows, and switchMapSingle cancels a pending
            // search when newer text arrives. Errors become an empty list; a duplicate of the
            // chosen street is removed, and the results are shown.
            Disposable search = ai.getContentChangeObservable()
                .onBackpressureLatest()
                .map(String::trim)
                .doOnNext(this::onSearchTextChanged)
                .debounce(500, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter(MenuComboAddressesView::isMinQueryLengthMet)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onQueryCleared)
                .doOnNext(this::showLoading)
                .switchMapSingle(this::searchAddresses)
                .onErrorReturn(MenuComboAddressesView::emptyItemsOnError)
                .doOnNext(this::removeDuplicateSuggestion)
                .doOnNext(this::hideLoadingIndicator)
                .subscribe(this::showSuggestions, this::onSearchError);
            disposables.add(search);
        }
    }

    private void bindSearchObservable() {
        // queryEditor is never null here because onAttachedToWindow creates it first. Unlike the
        // content chain there is no distinctUntilChanged, and the results handler also clears
        // placeId.
        Disposable search = queryEditor.onBackpressureLatest()
            .map(String::trim)
            .doOnNext(this::onSearchTextChanged)
            .debounce(500, TimeUnit.MILLISECONDS)
            .filter(MenuComboAddressesView::isMinQueryLength)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(this::onQueryCleared)
            .doOnNext(this::showLoadingIndicator)
            .switchMapSingle(this::searchAddresses)
            .onErrorReturn(MenuComboAddressesView::emptyListOnError)
            .doOnNext(this::removeDuplicateSuggestion)
            .doOnNext(this::stopLoadingOnResult)
            .subscribe(this::showCachedSuggestions, this::onSearchFailed);

        disposables.add(search);
    }

    /** Runs the address search, limited to the houses of the selected street when one is chosen */
    private Single<ArrayList> searchAddresses(String q) {
        // With a street selected, the search builds a house query from the street title, the city
        // (the item's own city, or one extracted from its subtitle when empty) and any house
        // number in the text, and passes null text. Otherwise the normalised text is searched.
        // Both run on io, deliver on the main thread and turn errors into empty lists.
        q = TextNormalizer.normalize(q);
        // Editing the text so that it no longer contains the chosen street's name leaves house
        // mode before the next query is chosen.
        if (houseSearchQuery != null && !q.contains(houseSearchQuery.getOriginalStreetName())) {
            streetSelected = false;
            houseSearchQuery = null;
        }
        Single<ArrayList> singleOnline;
        // Result handlers clear selectedSuggestion, so the house query is built for the search
        // that follows a street click. Later searches use plain text unless another street is
        // clicked.
        if (selectedSuggestion != null && streetSelected) {
            String houseSearchCity = selectedSuggestion.getCity();
            if (TextUtils.isEmpty(houseSearchCity)) {
                houseSearchCity = TextNormalizer.extractCity(selectedSuggestion.getSubtitle());
            }
            houseSearchQuery = new AddressForOnlyHousesSearch();
            houseSearchQuery.setCityName(houseSearchCity);
            houseSearchQuery.setOriginalStreetName(selectedSuggestion.getTitle());
            String houseSubQuery = TextNormalizer.extractHouseNumber(q);
            if (houseSubQuery != null && !houseSubQuery.isEmpty()) {
                houseSearchQuery.setHouseNameIfHas(houseSubQuery);
            }
            // The input subtitle shows the street's subtitle, or the derived city when the
            // subtitle is empty.
            if (!TextUtils.isEmpty(selectedSuggestion.getSubtitle())) {
                addressInputView.setSubtitle(selectedSuggestion.getSubtitle());
            } else {
                addressInputView.setSubtitle(houseSearchCity);
            }
            singleOnline = AppSettings.getInstance().searchAddresses(null, houseSearchQuery, getAddressDirection(), getPlaceId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(MenuComboAddressesView::noSuggestionsOnError);
        } else {
            singleOnline = AppSettings.getInstance().searchAddresses(q, null, getAddressDirection(), getPlaceId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(MenuComboAddressesView::noHistoryOnError);
        }
        return singleOnline;
    }

    private String getPlaceId() {
        // An empty id is treated the same as no id.
        return placeId != null && !placeId.isEmpty() ? placeId : null;
    }

    private void showLoadingIndicator(String _s) {
        AddressInputView ai = (AddressInputView) addressInputView;
        ai.setLoading(true);
    }

    /**
     * Applied after trimming. With a minimum of 3, "ab" is dropped and "abc" is searched.
     */
    private static boolean isMinQueryLength(String it) {
        return it.length() >= AppSettings.getInstance().getMinQueryLength();
    }

    /**
     * Runs for each query that will be searched. It disables adding and marks results as not
     * ready, so a commit in the meantime returns false without storing.
     */
    private void onQueryCleared(String q) {
        nothingFoundView.setVisibility(View.GONE);
        setAddButtonEnabled(false);
        resultsReady = false;
        AppSettings.getInstance().setItemSelected(false);
    }

    private void onSearchTextChanged(String s) {
        AppSettings appSettings = AppSettings.getInstance();
        // Empty text never passes the length filter, so the loader is stopped here rather than by
        // the chain.
        if (TextUtils.isEmpty(s)) {
            appSettings.setEmptyQuery(true);
            appSettings.resetSearch();
            AddressInputView ai = (AddressInputView) addressInputView;
            ai.setLoading(false);
        } else {
            appSettings.setEmptyQuery(false);
        }
        // The listener hears every query, including empty ones, unless settings suppress it.
        if (listener != null && !appSettings.isQuerySuppressed()) {
            listener.onSearchQuery(getAddressDirection(), s);
        }
    }

    /**
     * Each error fallback returns a new empty list, so a failed search shows the nothing-found
     * message.
     */
    private static ArrayList emptyItemsOnError(Throwable _t) {
        return new ArrayList<>();
    }

    private static ArrayList noSuggestionsOnError(Throwable _t) {
        return new ArrayList<>();
    }

    private static ArrayList noHistoryOnError(Throwable _t) {
        return new ArrayList<>();
    }

    /**
     * Runs only when a street is selected, settings allow filtering, and every item has a type and
     * is either a HOUSE or shares the selected street's title. Then the last item with that title
     * is removed. Example: two houses and a street entry titled like the selection lose the street
     * entry. An empty list removes nothing.
     */
    private void removeDuplicateSuggestion(ArrayList itemsSuggested) {
        if (itemsSuggested != null && !AppSettings.getInstance().isDuplicateFilterDisabled()) {
            boolean hasSameStreet = true;
            for (Object item : itemsSuggested) {
                SuggestedAddress sugItem = (SuggestedAddress) item;
                if (sugItem.getAddressType() == null || !streetSelected
                        || !sugItem.getAddressType().equals(SuggestedAddress.AddressType.HOUSE)
                        && selectedSuggestion != null
                        && !sugItem.getTitle().equals(selectedSuggestion.getTitle())) {
                    hasSameStreet = false;
                    break;
                }
            }
            if (hasSameStreet) {
                SuggestedAddress toRemove = null;
                for (Object item : itemsSuggested) {
                    SuggestedAddress sugItem = (SuggestedAddress) item;
                    if (selectedSuggestion != null && sugItem.getTitle().equals(selectedSuggestion.getTitle())) {
                        toRemove = sugItem;
                    }
                }
                if (toRemove != null) itemsSuggested.remove(toRemove);
            }
        }
    }

    /**
     * Runs inside the zip on the io thread. It fills both fields, keeps only the favorites that
     * match VtmSelector's selected city, and returns an empty list that serves only as a
     * completion value.
     */
    private ArrayList loadAddressLists(SavedAddressesProvider provider, List loadedHistory, List loadedStored) {
        historyAddressItems = toHistoryItems(loadedHistory);
        savedAddressItems = toHistoryItems(provider.filterByCity(loadedStored, VtmSelector.getInstance().getSelectedCityInGroup()));
        return new ArrayList<>();
    }

    /**
     * The loaded lists are displayed only when the caller asked for a refresh.
     */
    private void refreshAfterLoad(boolean shouldReload, ArrayList _o) {
        if (shouldReload) {
            refresh();
        }
    }

    private static boolean isMinQueryLengthMet(String it) {
        return it.length() >= AppSettings.getInstance().getMinQueryLength();
    }

    private void showLoading(String _s) {
        AddressInputView ai = (AddressInputView) addressInputView;
        ai.setLoading(true);
    }

    private void hideLoadingIndicator(ArrayList _l) {
        AddressInputView ai = (AddressInputView) addressInputView;
        ai.setLoading(false);
    }

    private void onSearchError(Throwable it) {
        resultsReady = true;
        AddressInputView ai = (AddressInputView) addressInputView;
        ai.setLoading(false);
        Logger2.getInstance().logException(it);
        selectedSuggestion = null;
    }

    /**
     * Keeps the raw list for click lookups, converts each item for the adapter, switches between
     * the list and the nothing-found message, and schedules a scroll-state report. A null list
     * only marks results as ready.
     */
    private void showSuggestions(ArrayList items) {
        resultsReady = true;
        if (items == null) {
            return;
        }
        suggestedAddresses = items;
        ArrayList adapterItems = new ArrayList<>();
        for (Object item : items) {
            SuggestedAddress it = (SuggestedAddress) item;
            adapterItems.add(new DisplayingAddress(it));
        }
        addressAdapter.setAddresses(adapterItems);
        addressAdapter.notifyDataSetChanged();
        scheduleLayoutCheck();
        if (adapterItems.isEmpty()) {
            nothingFoundView.setVisibility(View.VISIBLE);
            addressRecycler.setVisibility(View.GONE);
        } else {
            addressRecycler.setVisibility(View.VISIBLE);
            nothingFoundView.setVisibility(View.GONE);
        }

        // Clearing the selection here limits house search to one query after a street click.
        selectedSuggestion = null;
    }

    private void loadSavedAddresses(final boolean shouldReload) {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

        Single<List<HistoryAddress>> loadHistory = provider.loadHistorySuggestions();
        Single<List<HistoryAddress>> loadSaved = provider.loadFavoriteSuggestions();

        // Both loads must succeed. On an error it is only logged, and the lists keep their old
        // contents.
        Single<ArrayList> itemsStream = Single.zip(loadHistory, loadSaved,
                (history, stored) -> this.loadAddressLists(provider, history, stored))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

        Consumer<ArrayList> onSuccess = it -> refreshAfterLoad(shouldReload, it);
        Consumer<Throwable> onError = Logger2.getInstance()::logException;
        Disposable disposable = itemsStream.subscribe(onSuccess, onError);

        disposables.add(disposable);
    }

    private List toSuggestedList(List list) {
        List suggested = new ArrayList();
        if (list != null && !list.isEmpty()) {
            for (Object o : list) {
                DisplayingAddress address = (DisplayingAddress) o;
                if (address != null) {
                    suggested.add(AddressPresentationView.toSuggestedAddress(address));
                }
            }
        }

        return suggested;
    }

    /**
     * Null entries are skipped; each other entry becomes a DisplayingAddress.
     */
    private List toHistoryItems(List loaded) {
        List items = new ArrayList();
        if (loaded != null && !loaded.isEmpty()) {
            for (Object o : loaded) {
                HistoryAddress addr = (HistoryAddress) o;
                if (addr != null) {
                    items.add(new DisplayingAddress(addr));
                }
            }
        }

        return items;
    }

    private static ArrayList emptyListOnError(Throwable _e) {
        return new ArrayList<>();
    }

    private void stopLoadingOnResult(ArrayList _l) {
        AddressInputView ai = (AddressInputView) addressInputView;
        ai.setLoading(false);
    }

    /**
     * Works like showSuggestions, but schedules no scroll report and also clears placeId, so one
     * place-id search follows each place-id click.
     */
    private void showCachedSuggestions(ArrayList items) {
        resultsReady = true;
        if (items == null) {
            return;
        }
        suggestedAddresses = items;
        ArrayList adapterItems = new ArrayList<>();
        for (Object item : items) {
            SuggestedAddress it = (SuggestedAddress) item;
            adapterItems.add(new DisplayingAddress(it));
        }
        addressAdapter.setAddresses(adapterItems);
        addressAdapter.notifyDataSetChanged();
        if (adapterItems.isEmpty()) {
            nothingFoundView.setVisibility(View.VISIBLE);
            addressRecycler.setVisibility(View.GONE);
        } else {
            addressRecycler.setVisibility(View.VISIBLE);
            nothingFoundView.setVisibility(View.GONE);
        }

        selectedSuggestion = null;
        placeId = null;
    }

    /**
     * Runs on every global layout. The keyboard height is screenHeight minus the visible frame
     * height: for example, 2000 minus (1200 − 0) gives an 800 px bottom margin under the open-map
     * button. The context must be an AppCompatActivity, and screenHeight must be set for the
     * difference to be the keyboard height.
     */
    private void adjustForKeyboard() {
        if (!isShown()) return;
        // r will be populated with the visible part of the window
        Rect r = new Rect();
        AppCompatActivity activity = (AppCompatActivity) getContext();
        View rootView = activity.getWindow().getDecorView();
        rootView.getWindowVisibleDisplayFrame(r);
        int keypadHeight = screenHeight - (r.bottom - r.top);

        // The margin is rewritten only when the height changes, which avoids a layout request on
        // every pass.
        if (keypadHeight != keyboardOffset) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) openMapContainer.getLayoutParams();
            if (params != null) {
                params.bottomMargin = keypadHeight;
                openMapContainer.setLayoutParams(params);
                openMapContainer.requestLayout();
            }
        }
        keyboardOffset = keypadHeight;
    }

    private void addLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void removeLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    private void scheduleLayoutCheck() {
        // The 500 ms delay lets the recycler lay out new items before they are measured. The
        // Handler uses the calling thread's looper, and callers run on the main thread.
        new Handler().postDelayed(this::updateScrollState, 500);
    }

    /**
     * Reports the real scroll values, unlike onScrolled, and skips the report while detached,
     * hidden or without a listener.
     */
    private void updateScrollState() {
        if (isAttachedToWindow() && isShown() && listener != null) {
            boolean canScrollDown = addressRecycler.canScrollVertically(1);  // 1 for down
            boolean canScrollUp = addressRecycler.canScrollVertically(-1); // -1 for up
            listener.onScrollPositionChanged(canScrollDown, canScrollUp);
        }
    }

    private void updateSwapButtonVisibility() {
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();

        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getAddresses();
            // Two or more addresses enable swapping; a departure alone gives 1 and disables it.
            // With no order, the button keeps its state.
            boolean swapEnabled = addresses != null && addresses.size() > 1;
            setSwapButtonEnabled(swapEnabled);
        }
    }

    private void setSwapButtonEnabled(boolean enabled) {
        applyButtonState(swapButton, enabled);
    }

    private void setAddButtonEnabled(boolean enabled) {
        applyButtonState(addButton, enabled);
    }

    private void applyButtonState(ImageButton button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setClickable(enabled);
            button.setFocusable(enabled);
            // A disabled button is dimmed to 45% opacity and also stops taking clicks and focus.
            button.setAlpha(enabled ? 1f : 0.45f);
        }
    }

    private void rotateSwapButton() {
        // The rotated icon marks round-trip mode; this is the only place the rotation is set.
        swapButton.setRotation(90);
    }

    private void updateAddButtonState() {
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        // The add-stop button is enabled once the order has a main destination.
        boolean enabled = order != null && order.getDestinationAddress() != null;
        setAddButtonEnabled(enabled);
    }

    private void saveDestinationAddress(AddressBeforeCreating newArrivalCopy) {
        OrderProvider orderProvider = OrderProvider.getInstance();
        // With the no-card flag set and empty addresses not allowed, an empty address is dropped.
        if (orderProvider.isNoCardFlag()) {
            if (!OrderProvider.getInstance().isEmptyAddressAllowed() && newArrivalCopy.isEmptyAddress()) {
                return;
            }
        }

        if (workMode == WorkMode.USUAL) {
            int currentRating = orderProvider.getCurrentRating();
            // A current index of -1 writes to index 0. In edit mode the selected index is used as
            // it stands.
            currentRating = Math.max(0, currentRating);
            orderProvider.getUncreatedOrder().setDestinationAddressAtIndex(newArrivalCopy, currentRating);
        } else if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder != null) {
                int currentRating = updatedOrder.getSelectedArrivalIndex();
                updatedOrder.setDestinationAddressAtIndex(newArrivalCopy, currentRating);
            }
        }
    }

    /**
     * An empty address with two or more addresses drops the first one, so [A, B, C] becomes [B,
     * C]. Otherwise the address is stored when empty addresses are allowed or it is not empty, and
     * only when it differs from the current departure.
     */
    private void saveSuggestedAddress(SuggestedAddress newDepartureCopy) {
        AddressBeforeCreating adr = new AddressBeforeCreating(newDepartureCopy, "search");
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        List<AddressBeforeCreating> addresses = order != null ? order.getAddresses() : new ArrayList<>();

        if (addresses != null && addresses.size() > 1 && adr.isEmptyAddress()) {
            List<AddressBeforeCreating> sub = addresses.subList(1, addresses.size());
            if (order != null) {
                order.setAddresses(sub);
                return;
            }
        }

        if (OrderProvider.getInstance().isEmptyAddressAllowed() || !adr.isEmptyAddress()) {
            AddressBeforeCreating departureAddress = OrderProvider.getInstance().getDepartureAddress();
            boolean adrIsEqualToCurrentDeparture = departureAddress != null && departureAddress.equals(adr);
            if (!adrIsEqualToCurrentDeparture) {
                OrderProvider.getInstance().setDepartureAddressWithDetails(adr);
            }
        }
    }

    private boolean hasPlaceId() {
        return placeId != null && !placeId.isEmpty();
    }

    /** Sets screen height in pixels */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Forwards to the input view only; this container's own focusable state is left unchanged.
        if (addressInputView != null) addressInputView.setFocusable(focusable);
    }

    /** Active while the menu shows it (the input's focusable flag only asks for the keyboard). */
    private boolean isActive() {
        return isAttachedToWindow();
    }

    /**
     * Both subviews receive the mode so that their own display follows it.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        if (compactAddressView != null) compactAddressView.setWorkMode(workMode);
        if (addressInputView != null) addressInputView.setWorkMode(workMode);
    }

    public void reloadAddresses(boolean needReloadMenuView) {
        // The load is asynchronous; the flag decides whether refresh runs once it finishes.
        loadSavedAddresses(needReloadMenuView);
    }

    public void requestFocusInput() {
        addressInputView.setFocusable(true);
    }

    /**
     * Setting a non-null order makes the address setters read from it instead of the uncreated
     * order.
     */
    public void setUpdatedOrder(UpdatedOrder orderForEditing) {
        this.updatedOrder = orderForEditing;
    }

    public void setCanSendFinishViewEvent(boolean enabled) {
        finishEventEnabled = enabled;
    }

    public void setReturnToTrack(boolean returnToTrack) {
        this.returnToTrack = returnToTrack;
    }

    public UpdatedOrder getUpdatedOrder() {
        // Empty addresses are filtered out of the stored order itself before it is returned.
        if (updatedOrder != null) {
            List<AddressAfterCreating> addresses = updatedOrder.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List list = OrderProvider.getInstance().filterEmptyAddresses(addresses);
                updatedOrder.setAddresses(list);
            }
        }
        return updatedOrder;
    }

    public void setListener(AddressesListener listener) {
        this.listener = listener;
    }

    /**
     * No refresh runs here; callers call refresh afterwards, as onAddStopClick does.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * All must hold: the round-trip button is enabled, the privilege is held, the mode is USUAL
     * and there are exactly two addresses. Three addresses give false.
     */
    public boolean isRoundTripMode() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            boolean capable = app.orders.AppSettings.isDisplayRoundTripButton();
            boolean hasPrivilege = OrderProvider.getInstance().canUsePrivilege();
            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
            return capable && hasPrivilege && workMode == WorkMode.USUAL &&
                addresses != null && addresses.size() == 2;
        }
        return false;
    }

    @Override
    public void refresh() {
        // Because && binds tighter than ||, this returns when detached, or when hidden outside
        // edit mode; edit mode refreshes while hidden if attached.
        if (!isActive() || !isShown() && workMode != WorkMode.ORDER_EDIT) {
            return;
        }

        openMapButton.setText(R.string.open_map_button_text);
        if (nothingFoundView != null) nothingFoundView.setVisibility(GONE);
        // The containers are rebuilt first so that the setters below find the input or compact
        // view as child 0.
        refreshAddressViews();
        setDepartureAddress(true);
        setArrivalAddress(true);
        updateAddButtonState();
        updateSwapButtonVisibility();
        refreshSuggestionList();
        // Posted, so the controls hidden there stay hidden over the visibility set just above.
        scheduleControlsHide();
    }

    /**
     * Empties both containers, then re-adds the input, and the compact view where shown, for the
     * current type, mode and privileges, setting visibility and the saved-address holder.
     */
    private void refreshAddressViews() {
        departureContainer.removeAllViews();
        arrivalContainer.removeAllViews();

        switch (displayType) {
            case DEPARTURE:
                if (workMode == WorkMode.USUAL) {
                    // With stops in usual mode, only the departure input is shown, with no
                    // arrival, swap or add controls.
                    if (OrderProvider.getInstance().hasStops()) {
                        departureContainer.addView(addressInputView);
                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(View.GONE);
                        arrivalContainer.setVisibility(View.GONE);
                        swapButton.setVisibility(View.GONE);
                        addButton.setVisibility(View.GONE);
                    } else {
                        departureContainer.addView(addressInputView);
                        if (OrderProvider.getInstance().canUsePrivilege()) {
                            arrivalContainer.addView(compactAddressView);
                        }

                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(View.VISIBLE);
                        if (OrderProvider.getInstance().canUsePrivilege()) {
                            arrivalContainer.setVisibility(VISIBLE);
                            if (OrderProvider.getInstance().canAddStops()) {
                                addButton.setVisibility(View.VISIBLE);
                            } else {
                                addButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            arrivalContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                        }
                        // With the round-trip button enabled, swap shows only in round-trip mode
                        // (rotated); otherwise it is invisible but keeps its space.
                        if (app.orders.AppSettings.isDisplayRoundTripButton()) {
                            if (isRoundTripMode()) {
                                rotateSwapButton();
                            } else {
                                swapButton.setVisibility(INVISIBLE);
                            }
                        }
                    }
                } else if (workMode == WorkMode.ORDER_EDIT) {
                    departureContainer.addView(addressInputView);
                    departureContainer.setVisibility(VISIBLE);
                    swapButton.setVisibility(View.GONE);
                    arrivalContainer.setVisibility(View.GONE);
                    addButton.setVisibility(View.GONE);
                }

                SavedAddressesProvider.getInstance().setHolder(AddressFocus.DEPARTURE);
                break;
            case STOP:
                if (OrderProvider.getInstance().canUsePrivilege()) {
                    // setArrivalAddressForUncreatedOrder runs next in refresh and sets the stop
                    // index again, to index + 1, when the index is not -1.
                    addressInputView.setStopIndex(OrderProvider.getInstance().getCurrentRating());
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(View.GONE);
                    arrivalContainer.setVisibility(VISIBLE);
                    arrivalContainer.addView(addressInputView);
                    SavedAddressesProvider.getInstance().setHolder(AddressFocus.ARRIVAL);
                } else {
                    // Without the privilege, the arrival container's visibility is not set in this
                    // branch.
                    arrivalContainer.addView(addressInputView);
                    departureContainer.setVisibility(View.GONE);
                    swapButton.setVisibility(View.GONE);
                    SavedAddressesProvider.getInstance().setHolder(AddressFocus.ARRIVAL);
                }
                break;
            case ARRIVAL:
                if (OrderProvider.getInstance().canUsePrivilege()) {
                    if (workMode == WorkMode.USUAL) {
                        if (OrderProvider.getInstance().hasStops()) {
                            arrivalContainer.addView(addressInputView);
                            arrivalContainer.setVisibility(VISIBLE);
                            departureContainer.setVisibility(View.GONE);
                            swapButton.setVisibility(View.GONE);
                            addButton.setVisibility(View.GONE);
                        } else {
                            departureContainer.addView(compactAddressView);
                            arrivalContainer.addView(addressInputView);
                            departureContainer.setVisibility(VISIBLE);
                            swapButton.setVisibility(View.VISIBLE);
                            arrivalContainer.setVisibility(VISIBLE);
                            if (OrderProvider.getInstance().canAddStops()) {
                                addButton.setVisibility(View.VISIBLE);
                            } else {
                                addButton.setVisibility(INVISIBLE);
                            }
                        }
                        if (app.orders.AppSettings.isDisplayRoundTripButton()) {
                            if (isRoundTripMode()) {
                                rotateSwapButton();
                            } else {
                                swapButton.setVisibility(INVISIBLE);
                            }
                        }
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        arrivalContainer.addView(addressInputView);
                        departureContainer.setVisibility(View.GONE);
                        swapButton.setVisibility(View.GONE);
                        arrivalContainer.setVisibility(VISIBLE);
                    }

                    SavedAddressesProvider.getInstance().setHolder(AddressFocus.ARRIVAL);
                } else {
                    arrivalContainer.addView(addressInputView);
                    arrivalContainer.setVisibility(VISIBLE);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }
                break;
        }
    }

    private void hideAddressControls() {
        // Runs after refresh when the service reports destinations enabled, overriding whatever
        // refreshAddressViews showed.
        swapButton.setVisibility(GONE);
        arrivalContainer.setVisibility(GONE);
        addButton.setVisibility(GONE);
    }

    private void refreshSuggestionList() {
        boolean hasHistory = historyAddressItems != null && !historyAddressItems.isEmpty();
        boolean hasSaved = savedAddressItems != null && !savedAddressItems.isEmpty();
        // Results count as ready in both cases, so a commit can go ahead without any search.
        if (!hasHistory && !hasSaved) {
            addressAdapter.setAddresses(new ArrayList<>());
            addressRecycler.setVisibility(GONE);
            resultsReady = true;
            scheduleLayoutCheck();
        } else {
            ArrayList addrHistoryAndFav = new ArrayList<>();

            if (hasSaved) {
                addrHistoryAndFav.addAll(savedAddressItems);
            }
            if (hasHistory) {
                addrHistoryAndFav.addAll(historyAddressItems);
            }

            addressAdapter.setAddresses(addrHistoryAndFav);
            addressRecycler.setVisibility(VISIBLE);
            addressAdapter.notifyDataSetChanged();
            // The favorite button is made visible only when there are items to show.
            favoriteButton.setVisibility(VISIBLE);
            resultsReady = true;
            scheduleLayoutCheck();
        }
    }

    private void scheduleControlsHide() {
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            arrivalContainer.post(this::hideAddressControls);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // queryEditor must exist before bindSearchObservable subscribes to it. Each attach binds
        // new subscriptions, and detach clears them.
        queryEditor = PublishProcessor.create();
        addLayoutListener();
        bindContentObservable();
        bindSubmitObservable();
        bindClearObservable();
        bindSearchObservable();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!disposables.isDisposed()) {
            // clear keeps the CompositeDisposable usable for the next attach, whereas dispose
            // would make later adds fail.
            disposables.clear();
        }
        removeLayoutListener();
        if (listener != null) {
            // The listener is told the list can scroll both ways once the view is gone.
            listener.onScrollPositionChanged(true, true);
        }

        AppSettings.getInstance().setSelectedCity(null);
        placeId = null;
        queryEditor = null;
        super.onDetachedFromWindow();
    }

    /** Removes selected address */
    private void clearAddress(SuggestedAddress addr) {
        placeId = null;
        nothingFoundView.setVisibility(View.GONE);

        boolean isAuction = OrderProvider.getInstance().isAuctionMode();
        final boolean noCard = OrderProvider.getInstance().isNoCardFlag();
        if (noCard && !isAuction) {
            return;
        }

        if (workMode == WorkMode.USUAL) {
            AppSettings.getInstance().setSelectedCity(null);
            if (displayType == DisplayType.ARRIVAL) {
                UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
                if (order != null) {
                    order.setDestinationAddress(null);
                    OrderProvider.getInstance().clearTrackInfo();

                    // With the round-trip button enabled, swap is hidden rather than dimmed.
                    if (app.orders.AppSettings.isDisplayRoundTripButton()) {
                        setAddButtonEnabled(false);
                        swapButton.setVisibility(INVISIBLE);
                    } else {
                        setSwapButtonEnabled(false);
                        setAddButtonEnabled(false);
                    }
                }
            }
        } else if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder != null) {
                if (displayType == DisplayType.DEPARTURE) {
                    updatedOrder.setDepartureAddress(null);
                } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                    int selectedArrivalIndex = updatedOrder.getSelectedArrivalIndex();
                    if (selectedArrivalIndex >= 0)
                        updatedOrder.setDestinationAddressAtIndex(null, selectedArrivalIndex);
                }
            }
        }

        if (suggestedAddresses != null) {
            suggestedAddresses.clear();
        }
        refreshSuggestionList();
    }

    /**
     * Same as onSearchError, but also drops placeId so that the next search runs without it.
     */
    private void onSearchFailed(Throwable t) {
        resultsReady = true;
        AddressInputView ai = (AddressInputView) addressInputView;
        ai.setLoading(false);
        Logger2.getInstance().logException(t);
        selectedSuggestion = null;
        placeId = null;
    }

    /** @return true if input was finished and the finish events were sent */
    public boolean commitInputAddress() {
        if (isActive() && listener != null && resultsReady) {
            AddressBeforeCreating departureInProvider = OrderProvider.getInstance().getDepartureAddress();
            CityInfo cityInfo = CityResolver.getInstance().findCity(departureInProvider, true);
            if (cityInfo != null) {
                listener.onCityInfoChanged(cityInfo);
            }
            OrderProvider p = OrderProvider.getInstance();
            switch (displayType) {
                case DEPARTURE: {
                    AddressBeforeCreating departure = p.getDepartureAddress();
                    // The stored departure lacks a title and unrecognized addresses are allowed.
                    // The text is saved only when the last search returned a non-null empty list;
                    // null means no search, so it falls through.
                    boolean shouldUseTypedAddress = p.isUnrecognizedAddressAllowed() &&
                        !TextUtils.isEmpty(addressInputView.getAddressTitle()) &&
                        (departure == null || TextUtils.isEmpty(departure.getTitle()));
                    if (shouldUseTypedAddress) {
                        boolean noSuggestions = suggestedAddresses != null && suggestedAddresses.isEmpty();
                        if (noSuggestions) {
                            saveSuggestedAddress(new SuggestedAddress(addressInputView.getAddressTitle()));
                            suggestedAddresses = null;
                            suggestionsRequested = false;
                            return false;
                        }
                    }
                    // Empty text stores an empty departure, which with two or more addresses drops
                    // it. Text typed by hand that differs from the stored title is saved through
                    // commitTypedAddress.
                    if (TextUtils.isEmpty(addressInputView.getAddressTitle())) {
                        saveSuggestedAddress(new SuggestedAddress(""));
                    } else if (!suggestionsRequested &&
                        departure != null && departure.getTitle() != null &&
                        !departure.getTitle().equals(addressInputView.getAddressTitle())) {
                        commitTypedAddress();
                    }
                    break;
                }
                case ARRIVAL:
                case STOP: {
                    // Edits the current index, or the last destination index when it is -1, so a
                    // current index of -1 with three destinations (count 3) resolves to index 2;
                    // with no destinations the result stays -1 and the whole block below is
                    // skipped.
                    int currentRating = p.getCurrentRating() >= 0 ? p.getCurrentRating() : p.getDestinationAddressesCount() - 1;
                    // No lookup is made for a negative index or when there is no uncreated order.
                    AddressBeforeCreating currentArrival = currentRating >= 0 && p.getUncreatedOrder() != null ?
                        p.getUncreatedOrder().getDestinationAddressAtIndex(currentRating) : null;
                    // The block runs only with a destination index; an order without destinations
                    // reaches the finish events directly.
                    if (currentRating >= 0) {
                        if (p.canUsePrivilege() && p.isNoCardFlag()) {
                            boolean shouldUseTypedAddress = p.isUnrecognizedAddressAllowed() &&
                                !TextUtils.isEmpty(addressInputView.getAddressTitle()) &&
                                (currentArrival == null || TextUtils.isEmpty(currentArrival.getTitle()));
                            if (shouldUseTypedAddress) {
                                boolean noSuggestions = suggestedAddresses != null && suggestedAddresses.isEmpty();
                                if (noSuggestions) {
                                    saveDestinationAddress(new AddressBeforeCreating(addressInputView.getAddressTitle()));
                                    suggestedAddresses = null;
                                    suggestionsRequested = false;
                                    return false;
                                }
                            }
                            // Outside auction mode, empty text with a titled arrival keeps that
                            // arrival. It sends the finish event and returns false.
                            if (!p.isAuctionMode() && TextUtils.isEmpty(addressInputView.getAddressTitle()) &&
                                currentArrival != null && !TextUtils.isEmpty(currentArrival.getTitle())) {
                                hideKeyboard(addressInputView);
                                if (listener != null && finishEventEnabled) {
                                    if (OrderProvider.getInstance().hasStops()) {
                                        listener.onFocusRequested();
                                    } else {
                                        listener.onCancel();
                                    }
                                }
                                suggestedAddresses = null;
                                suggestionsRequested = false;
                                return false;
                            }
                        } else if (p.isDestinationMissing() &&
                            !TextUtils.isEmpty(addressInputView.getAddressTitle()) &&
                            (currentArrival == null || TextUtils.isEmpty(currentArrival.getTitle()))) {
                            // Without the privileged no-card path, a missing destination takes the
                            // typed text when the search found nothing.
                            boolean noSuggestions = suggestedAddresses != null && suggestedAddresses.isEmpty();
                            if (noSuggestions) {
                                saveDestinationAddress(new AddressBeforeCreating(addressInputView.getAddressTitle()));
                                suggestedAddresses = null;
                                suggestionsRequested = false;
                                return false;
                            }
                        }
                        // Text typed by hand: empty text removes the destination at the index and
                        // reports an empty query. Other text replaces it only when its title
                        // differs. With the no-card flag this also needs unrecognized addresses to
                        // be disallowed; without the flag, the destination must not be missing.
                        if (!suggestionsRequested) {
                            if (TextUtils.isEmpty(addressInputView.getAddressTitle())) {
                                p.getUncreatedOrder().removeDestinationAddressAtIndex(currentRating);
                                if (listener != null) {
                                    listener.onSearchQuery(getAddressDirection(), "");
                                }
                            } else {
                                boolean shouldReplaceInput = false;
                                if (p.isNoCardFlag()) {
                                    if (!p.isUnrecognizedAddressAllowed()) {
                                        shouldReplaceInput = currentArrival != null &&
                                            currentArrival.getTitle() != null &&
                                            !currentArrival.getTitle().equals(addressInputView.getAddressTitle());
                                    }
                                } else {
                                    shouldReplaceInput = !p.isDestinationMissing() && currentArrival != null &&
                                        currentArrival.getTitle() != null &&
                                        !currentArrival.getTitle().equals(addressInputView.getAddressTitle());
                                }
                                if (shouldReplaceInput) {
                                    commitTypedAddress();
                                }
                            }
                        }
                    }
                    break;
                }
            }

            hideKeyboard(addressInputView);
            if (listener != null && finishEventEnabled) {
                // Focus is requested only in usual mode with stops, when returnToTrack is set or a
                // destination was edited. A departure commit with stops and returnToTrack false
                // gives onCancel.
                if (OrderProvider.getInstance().hasStops() && (returnToTrack || displayType != DisplayType.DEPARTURE) &&
                    workMode == WorkMode.USUAL) {
                    listener.onFocusRequested();
                } else {
                    listener.onCancel();
                }
            }
            // The state is reset so that the next input starts with no suggestions and no list
            // selection.
            suggestedAddresses = null;
            suggestionsRequested = false;
            return true;
        } else {
            // On refusal the same state is reset, but no address is stored and the listener hears
            // nothing.
            suggestedAddresses = null;
            suggestionsRequested = false;
            hideKeyboard(addressInputView);
            return false;
        }
    }

    /**
     * A departure saves the typed text when unrecognized addresses are allowed. An arrival builds
     * an address with source "search" from non-empty text when the no-card flag comes with
     * unrecognized addresses, or without the flag when unrecognized destinations are allowed. A
     * stop stores nothing here.
     */
    private void commitTypedAddress() {
        if (displayType == DisplayType.DEPARTURE) {
            if (!TextUtils.isEmpty(addressInputView.getAddressTitle()) && OrderProvider.getInstance().isUnrecognizedAddressAllowed()) {
                saveSuggestedAddress(new SuggestedAddress(addressInputView.getAddressTitle()));
            }

            return;
        }

        if (displayType == DisplayType.ARRIVAL) {
            AddressBeforeCreating newArrivalCopy;

            if (OrderProvider.getInstance().isNoCardFlag() &&
                OrderProvider.getInstance().isUnrecognizedAddressAllowed() && !TextUtils.isEmpty(addressInputView.getAddressTitle())) {
                newArrivalCopy = new AddressBeforeCreating();
            } else if (OrderProvider.getInstance().isNoCardFlag() || !OrderProvider.getInstance().isUnrecognizedDestinationAllowed() || TextUtils.isEmpty(addressInputView.getAddressTitle())) {
                return;
            } else {
                newArrivalCopy = new AddressBeforeCreating();
            }

            newArrivalCopy.setObtainedFrom("search");
            newArrivalCopy.setTitle(addressInputView.getAddressTitle());
            saveDestinationAddress(newArrivalCopy);
        }
    }
}
