/*
 * View contract for the favorite-address screen. A controller pushes state into it: loading and
 * progress flags, favorite or search lists, the address form, the action button, the top bar and
 * the map position. It also registers callbacks that carry user actions back, mostly as Kotlin
 * function types. Java implementations of Function0 or Function1 with a Unit result must return
 * Unit.INSTANCE. FavoriteActivityBinder stores an implementation of this interface in
 * FavoriteActivity.view.
 */
package favorite.address;

import android.view.MotionEvent;
import android.view.View;

import app.funds.model.Callback;
import app.map.model.DisplayingAddress;

import events.AddressChangeObservable;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

public interface FavoriteAddressScreen {

    void setLoading(boolean enabled);

    void setListProgressVisible(boolean visible);

    void setGeocodingProgressVisible(boolean visible);

    String getAddressText();

    /**
     * Takes the map listener and the AddressCreatedListener together in one call.
     */
    void setMapListeners(MapViewBase.MapViewListener mapViewListener, AddressCreatedListener addressCreatedCallback);

    /** Shows the pin's address, then runs the handler. */
    void geocodeMapCenter(Function0<Unit> handler);

    /** Hides the pin's address, then runs the handler (if any). */
    void setMapAddressReadyAction(Function0<Unit> handler);

    void release();

    void setBackClickHandler(Callback handler);

    AddressChangeObservable getAddressChangeObservable();

    void clearSearchField();

    View getSearchEditView();

    TopBarView getTopBar();

    void showTopBar();

    /**
     * The flag tells the view whether the move is animated.
     */
    void moveMapTo(MapGeoPosition mapItem, boolean animate);

    void focusNameField();

    void resetViews();

    void resetDragState();

    void prepareSearchPanel();

    void onMapTouchStarted();

    void onMapTouchEvent(MotionEvent event);

    void showGeocodedAddress();

    /**
     * The list of favorites and the empty state have separate calls, so the caller chooses the
     * empty state.
     */
    void showFavorites(List<HistoryAddress> items);

    void showEmptyFavorites();

    void showSearchResults(List<DisplayingAddress> items);

    void showSearchList();

    void hideAddressLists();

    void showMapLayout();

    void setAddressFormVisible(boolean visible);

    /**
     * The listener is a Function0 passed together with the action text.
     */
    void showError(String message, String actionText, Function0<Unit> listener);

    View getBackgroundView();

    View getSearchFields();

    View getNameEditView();

    /**
     * The three boolean arguments control the entrance, apartment and comment fields.
     */
    void showAddressForm(String streetName, String address, String name, String entrance, String apartment, String comment,
                         boolean showEntrance, boolean showApartment, boolean showComment);

    /**
     * Takes separate title and subtitle strings for the search field.
     */
    void setSearchText(String title, String subtitle);

    void setActionButtonClickHandler(Function0<Unit> handler);

    void setActionButtonText(String text);

    void setActionButtonVisible(boolean visible);

    void setAddressChangeListener(FavoriteAddressEditTextView.AddressEditListener listener);

    /** A null handler leaves its field off. */
    void setAddressFieldHandlers(Function1<String, Unit> nameHandler, Function1<String, Unit> entranceHandler,
                                 Function1<String, Unit> apartmentHandler, Function1<String, Unit> commentHandler);

    void setCanGeocodeFromMapPosition(boolean canGeocode);

    void setDragInAction(boolean dragInAction);

    /**
     * Both handlers take a boxed Integer, so Java lambdas get an Integer and return Unit.INSTANCE.
     */
    void setFavoriteListeners(Function1<Integer, Unit> itemHandler, Function1<Integer, Unit> deleteHandler);

    void setHideSearchClickHandler(Function0<Unit> handler);

    void setMapTouchListener(MapViewTouchableLayer.TouchListener listener);

    void setOpenSearchClickHandler(Function0<Unit> handler);

    void setPinInitial(int pin);

    void setRecentItemListener(Function1<Integer, Unit> listener);

    void setScrollEventHandler(Function0<Unit> handler);

    /**
     * Forwards the raw MotionEvent to the handler.
     */
    void setSearchFieldsTouchHandler(Function1<MotionEvent, Unit> handler);

    void setSearchViewsVisible(boolean visible);

    void setShowMapClickHandler(Function0<Unit> handler);

    void setTopBarTitle(String title);
}
