/*
 * Shows a pre-screen panel with a departure field, a button that opens the main screen, an
 * add-favorite button and up to three suggested addresses. When the display type allows
 * destinations, updateView loads history and favorite suggestions in the background and merges
 * them into a short list. It then rebuilds the address rows on the main thread and reports the
 * panel's measured height to the listener. The merge step sets hasSavedDestinations, and
 * updateAddresses reads it afterwards to decide whether to show the add-favorite button. A
 * separate refreshAddresses call sizes the address container from the addresses of the selected
 * city.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.map.model.AddressKind;
import app.map.model.DisplayingAddress;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import app.logging.Logger2;
import io.reactivex.schedulers.Schedulers;
import base.BaseView;

import auth.AuthManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import tellato.VtmSelector;

public class MenuPreScreenView extends BaseView {

    /**
     * Holds every background subscription so that detaching the view can cancel them all; once
     * disposed, RxJava disposes anything added later at once.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private Button addFavoriteButton;
    private ImageButton mainScreenButton;
    private CompoundSimpleTextView departureView;
    private LinearLayout addressContainer;

    /**
     * Pixel height for the address container, computed by onCityAddressesLoaded; zero means no
     * height has been applied yet.
     */
    private int addressesHeight;
    private DisplayType displayType;
    /**
     * Written inside the zip combiner on the io thread and read in updateAddresses on the main
     * thread, which always runs after that combiner for the same load.
     */
    private boolean hasSavedDestinations;

    /**
     * Every callback checks this for null, so clicks and height reports before setListener are
     * dropped.
     */
    @Nullable
    private PreScreenListener listener;

    public MenuPreScreenView(Context context) {
        super(context);
        initView();
    }

    @Override
    protected void updateView() {
        configureDeparture();
        subscribeAddresses();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
        super.onDetachedFromWindow();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_pre_screen_view, this, true);
        bindViews();
        setupAddFavoriteButton();
        setupMoreButton();
        setClickListeners();
    }

    private void bindViews() {
        departureView = findViewById(R.id.pre_screen_open_departure);
        mainScreenButton = findViewById(R.id.pre_screen_open_main_screen);
        addFavoriteButton = findViewById(R.id.pre_screen_add_favorite);
        addressContainer = findViewById(R.id.pre_screen_address_container);
    }

    private void setupMoreButton() {
        mainScreenButton.setImageDrawable(
                BitmapUtils.createStateDrawable(R.drawable.ic_attrs_more, R.color.accent, R.color.accent_darken));
    }

    private void setupAddFavoriteButton() {
        addFavoriteButton.setText(R.string.pre_screen_add_favorite);
        // Posting defers the layout request until after the current pass, so the new text and icon
        // are measured.
        addFavoriteButton.post(this::requestAddFavoriteLayout);
        Drawable drawable = BitmapUtils.getDrawable(R.drawable.icon_favorite_inactive);
        addFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        drawable = BitmapUtils.getDrawable(R.drawable.icon_favorite_inactive);
        addFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    private void requestAddFavoriteLayout() {
        addFavoriteButton.requestLayout();
    }

    private void setClickListeners() {
        departureView.setOnClickListener(this::onDepartureClicked);
        mainScreenButton.setOnClickListener(this::onMainScreenClicked);
        addFavoriteButton.setOnClickListener(this::onAddFavoriteClicked);
    }

    private void onDepartureClicked(View view) {
        if (listener != null) {
            listener.onDepartureClick();
        }
    }

    private void onMainScreenClicked(View view) {
        if (listener != null) {
            listener.onMainScreenClick();
        }
    }

    private void onAddFavoriteClicked(View view) {
        if (listener != null) {
            listener.onFavoriteClicked();
        }
    }

    private void configureDeparture() {
        departureView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
        departureView.setDisplayMode(CompoundSimpleTextView.DisplayMode.PRE_SCREEN);
        departureView.setInteractable(true);
        // Refreshes the departure view half a second (500 ms) later instead of at once.
        departureView.postDelayed(this::focusDeparture, 500);
    }

    private void focusDeparture() {
        departureView.refresh();
    }

    private void subscribeAddresses() {
        // A null display type falls into the else branch and clears the rows.
        if (displayType == DisplayType.CAN_USE_DESTINATION) {
            final SavedAddressesProvider savedAddressesProvider = SavedAddressesProvider.getInstance();
            Single<List<HistoryAddress>> historyObservable = savedAddressesProvider.loadHistorySuggestions();
            Single<List<HistoryAddress>> favoriteObservable = savedAddressesProvider.loadFavoriteSuggestions();
            // The zip waits for both loads, merges them on the io thread, then delivers the list
            // to updateAddresses on the main thread; errors from either load go to the logger.
            compositeDisposable.add(Single
                    .zip(historyObservable, favoriteObservable, (history, favorite) -> combineAddresses(savedAddressesProvider, history, favorite))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::updateAddresses,
                            Logger2.getInstance()::logException));
        } else {
            addressContainer.removeAllViews();
        }
    }

    /**
     * Keeps at most one favorite for the selected city, followed by up to two history entries.
     * With no favorite it uses up to three history entries. For example, 4 city favorites and 5
     * history entries give 1 favorite plus 2 history, so 3 rows; 0 favorites and 5 history entries
     * give the first 3 history entries.
     */
    private List<HistoryAddress> combineAddresses(SavedAddressesProvider savedAddressesProvider, List<HistoryAddress> historyAddress, List<HistoryAddress> favoritesAddress) {
        final List<HistoryAddress> result = new ArrayList<>();
        final List<HistoryAddress> selectFavoritesAddress = savedAddressesProvider.filterByCity(favoritesAddress, VtmSelector.getInstance().getSelectedCityInGroup());
        hasSavedDestinations = !selectFavoritesAddress.isEmpty();
        if (hasSavedDestinations) {
            // subList returns a view of the filtered list; addAll copies its single element into
            // result.
            List<HistoryAddress> lastFavoriteAddress = selectFavoritesAddress.subList(0, 1);
            result.addAll(lastFavoriteAddress);
        }
        if (hasSavedDestinations) {
            // result already holds one favorite here, so getMaxAddressCount returns 2. Math.min
            // keeps the end index within a shorter history list.
            List<HistoryAddress> subListAddress = historyAddress.subList(0, Math.min(getMaxAddressCount(result), historyAddress.size()));
            result.addAll(subListAddress);
        } else {
            if (historyAddress.size() > 3) {
                return historyAddress.subList(0, 3);
            }
            return historyAddress;
        }
        return result;
    }

    private int getMaxAddressCount(List<HistoryAddress> currentAddresses) {
        return currentAddresses.isEmpty() ? 3 : 2;
    }

    private void updateAddresses(List<HistoryAddress> addresses) {
        // The add-favorite button is shown only when the city has no saved favorite and the user
        // holds an auth token.
        addFavoriteButton.setVisibility(!hasSavedDestinations && AuthManager.getInstance().hasToken() ? VISIBLE : GONE);
        setAddresses(addresses);
    }

    private void onCityAddressesLoaded(List<HistoryAddress> addresses) {
        if (addresses != null) {
            int addressCount = Math.min(addresses.size(), 3);
            Resources resources = getContext().getResources();
            // The cast applies to the dimension before the multiplication, so the truncated row
            // height is multiplied by the count. For example, a 56.5px row and 2 addresses give 56
            // * 2 = 112.
            addressesHeight = (int) resources.getDimension(R.dimen.address_vew_height) * addressCount;
            applyContainerHeight();
            applyBottomMargin();
        }
    }

    private void applyContainerHeight() {
        ViewGroup.LayoutParams layoutParams = addressContainer.getLayoutParams();
        // An empty list gives a height of 0, which leaves the container's current height
        // unchanged.
        if (layoutParams != null && addressesHeight > 0) {
            layoutParams.height = addressesHeight;
            addressContainer.setLayoutParams(layoutParams);
            addressContainer.requestLayout();
        }
    }

    private void applyBottomMargin() {
        if (addressesHeight > 0) {
            // This requires the parent to give this view margin layout params, or the cast throws.
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            if (layoutParams != null) {
                layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.pre_screen_bottom_negative_margin);
                setLayoutParams(layoutParams);
                requestLayout();
            }
        }
    }

    /**
     * Only resizes the container and its bottom margin from the count; it does not rebuild the
     * rows.
     */
    public void refreshAddresses() {
        compositeDisposable.add(getSelectCountAllRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onCityAddressesLoaded,
                        Logger2.getInstance()::logException));
    }

    private Single<List<HistoryAddress>> getSelectCountAllRequest() {
        CityInfo cityInfo = VtmSelector.getInstance().getSelectedCityInGroup();
        // A non-empty city name narrows the search to that city. Otherwise every saved address is
        // loaded.
        if (cityInfo != null && cityInfo.getName() != null && !cityInfo.getName().equals("")) {
            return SavedAddressesProvider.getInstance().searchAddresses(cityInfo.getName());
        } else {
            return SavedAddressesProvider.getInstance().loadAllAddresses();
        }
    }

    /**
     * Always clears the old rows first and skips null entries. The layout listener is added even
     * for an empty list, so the height is still reported.
     */
    private void setAddresses(@Nullable List<HistoryAddress> address) {
        if (address == null || address.isEmpty()) {
            addressContainer.removeAllViews();
        } else {
            addressContainer.removeAllViews();
            for (HistoryAddress historyAddress : address) {
                if (historyAddress != null) {
                    final AddressView addressView = new AddressView(getContext());
                    addressView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    final DisplayingAddress adapt = new DisplayingAddress(historyAddress);
                    addressView.setSuggestedDisplayingAddress(adapt);
                    addressView.setDisplayingType(AddressKind.SUGGESTED);
                    addressView.setOnClickListener(createAddressClickListener(adapt));
                    // Posting runs updateContent after the row has been added to the container.
                    addressView.post(addressView::updateContent);
                    addressContainer.addView(addressView);
                }
            }
        }
        addLayoutListener();
    }

    private View.OnClickListener createAddressClickListener(final DisplayingAddress displayingAddress) {
        return v -> onAddressClicked(displayingAddress, v);
    }

    private void onAddressClicked(DisplayingAddress address, View view) {
        if (address != null) {
            if (listener != null) {
                // The favorite flag comes from the clicked address, so the listener can tell
                // favorite picks from history picks.
                listener.onAddressSelected(new AddressBeforeCreating(address), address.isFavorite());
            }
        }
    }

    /**
     * Each call registers a new one-shot listener that removes itself on the first layout after
     * the rows change.
     */
    private void addLayoutListener() {
        addressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                addressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Measuring with 0, 0 uses unspecified specs, so the container takes its natural
                // height before the panel height is read.
                addressContainer.measure(0, 0);
                int container = ViewAnimUtils.measureHeight(MenuPreScreenView.this);
                // With three or more rows, the bottom margin is applied and the same dimension is
                // added to the height that is reported.
                if (addressContainer.getChildCount() >= 3) {
                    applyBottomMargin();
                    container += (int) getResources().getDimension(R.dimen.pre_screen_bottom_negative_margin);
                }
                if (listener != null) {
                    listener.onHeightChanged(container);
                }
            }
        });
    }

    public void setListener(PreScreenListener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    @Keep
    public enum DisplayType {
        CAN_USE_DESTINATION,
        NOT_USE_DESTINATION,
    }

    public interface PreScreenListener {
        void onDepartureClick();

        void onMainScreenClick();

        void onHeightChanged(int height);

        void onAddressSelected(AddressBeforeCreating address, boolean fromFavorites);

        void onFavoriteClicked();
    }
}
