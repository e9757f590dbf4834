package favorite.address;

import android.view.MotionEvent;
import android.view.View;

import app.base.Action;

import e9.c_2;

import java.util.List;

import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.funds.model.a_2;
import app.funds.model.l_2;

/**
 * View operations for editing a favorite address, covering map, search, recent items and the
 * action button.
 */
public interface FavoriteAddressScreen {

    void setLoadingState(boolean enabled);

    void setSearchEnabled(boolean isSearch);

    void setVisible(boolean isMapVisible);

    String getAddressText();

    void setMapClickListener(MapViewBase.MapViewListener mapViewListener, AddressCreatedListener addressCreatedCallback);

    void setConfirmHandler(a_2 handler);

    void setCloseHandler(a_2 handler);

    void finishView();

    void resetMap();

    void setAddressObserver(Action callback);

    c_2 getAddressChangeObservable();

    void clearSearch();

    View getSearchView();

    void addRecentItem(l_2 item);

    TopBarView getTopBar();

    /**
     * Shows up to four recent items, passed in order.
     */
    void showFourItems(l_2 previousItemFirst, l_2 previousItemSecond, l_2 previousItemThird, l_2 previousItemFourth);

    void showProgress();

    /**
     * The flag tells the view whether the move came from touches on the map.
     */
    void moveToPosition(MapGeoPosition mapItem, boolean isAddressChangeByMapTouches);

    void showMap();

    void collapseSheet();

    void expandSheet();

    /**
     * Shows two recent items.
     */
    void showRecentPair(l_2 previousItemFirst, l_2 previousItemSecond);

    void hideMap();

    void clearAddress();

    void showAddressList(List items);

    void showMapView();

    void showSaveButton();

    void hideSearchFields();

    void showSuggestions(List items);

    void showConfirmDialog(String title, String message, a_2 confirmCallback);

    void setEditable(boolean isEditable);

    void onMapTouch(android.view.MotionEvent event);

    View getBackgroundView();

    View getSearchFields();

    View getNameEditView();

    void hideKeyboard();

    /**
     * The three boolean arguments control the entrance, floor and comment fields.
     */
    void fillAddressFields(String city, String street, String house, String case_, String structure, String apartment, boolean entrance, boolean floor, boolean comment);

    void setHint2(String hint, String subtitle);

    void setActionButtonClickHandler(a_2 handler);

    void setActionButtonText(String text);

    void setActionButtonVisible(boolean visible);

    void setAddressChangeListener(FavoriteAddressEditTextView.AddressChangeListener listener);

    /**
     * Controls whether the map position may be geocoded into an address.
     */
    void setCanGeocodeFromMapPosition(boolean canGeocode);

    /**
     * Marks whether a map drag is currently under way.
     */
    void setDragInAction(boolean dragInAction);

    void setHideSearchClickHandler(a_2 handler);

    void setMapTouchListener(MapViewTouchableLayer.TouchListener listener);

    void setOpenSearchClickHandler(a_2 handler);

    void setPinInitial(int pin);

    void setRecentItemListener(l_2 listener);

    void setScrollEventHandler(a_2 handler);

    void setSearchViewsVisible(boolean visible);

    void setShowMapClickHandler(a_2 handler);

    void setTopBarTitle(String title);
}
